package com.sap.conn.jco.util;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * This class provides an about dialog for Java applications.
 * It displays information about the product, the copyright, 
 * manifest entries, the Java runtime etc. either in a window
 * or as plain text on the console.<br/>
 * <br/>
 * <code>Section</code>s can be added to the <code>AboutDialog</code>.
 * Note that the <code>show()</code> method has to be called to actually
 * print the information.
 */
public class AboutDialog {

	/**
	 * Class which holds a version information entry name and value.
	 */
	protected static class NamedValuePair {

		String m_name;

		String m_value;

		public NamedValuePair(String name, String value) {
			// Nulls are stored as empty strings so that display code can call length() and
			// concatenate without checks.
			m_name = (name != null) ? name : "";
			m_value = (value != null) ? value : "";
		}

		public String getName() {
			return m_name;
		}

		public String getValue() {
			return m_value;
		}
	}

	/**
	 * Each section object represents an information area with a title
	 * and a list of 'name: value' entries displayed below the title.
	 */
	public static class Section {
		String m_title;

		/**
		 * getManifest edits entries of this list directly to append continuation lines.
		 */
		ArrayList<NamedValuePair> m_entries = new ArrayList<NamedValuePair>();

		/**
		 * Constructor for a {@link AboutDialog.Section}.
		 * 
		 * @param section_title The title of the section. A null title is
		 * displayed as an empty string.
		 */
		public Section(String section_title) {
		    // A null title is kept as is; getTitle maps it to an empty string.
		    m_title = section_title;
		}

		/**
		 * Appends the given name-value pair to this section.
		 * Entries are displayed in the order they were added.
		 * 
		 * @param name 
		 * The name of the name-value pair. A null name is stored as an empty string.
		 * @param value 
		 * The value of the name-value pair. A null value is stored as an empty string.
		 */
		public void addEntry(String name, String value) {
			m_entries.add(new NamedValuePair(name, value));
		}

		/**
		 * Returns the title of this infobox section.
		 * 
		 * @return The title of this infobox section.
		 */
		public String getTitle() {

			return (m_title != null) ? m_title : "";
		}

		/**
		 * Returns the number of entries of this infobox section.
		 * 
		 * @return The number of entries of this infobox section.
		 */
		public int getNumEntries() {

			return m_entries.size();
		}

		/**
		 * This method returns the name of the entry with the given index.
		 * 
		 * @param index Zero-based index of the entry to retrieve
		 * 
		 * @return Name of the entry with the given index.
		 */
		public String getEntryName(int index) {

			// An index outside 0..getNumEntries()-1 throws IndexOutOfBoundsException from the
			// list.
			return (m_entries.get(index)).getName();
		}

		/**
		 * This method returns the value of the entry with the given index.
		 * 
		 * @param index Zero-based index of the entry to retrieve
		 * 
		 * @return Value of the entry with the given index.
		 */
		public String getEntryValue(int index) {

			return (m_entries.get(index)).getValue();
		}
	}

	/**
	 * this class is to display the icon image
	 */
	private static class Picture extends Component {

		private static final long serialVersionUID = 1000;

		/**
		 * Any alignment other than CENTER or RIGHT draws at x = 0, as LEFT does.
		 */
		public static final byte LEFT = 0, CENTER = 1, RIGHT = 2;

		Image m_image;

		byte m_alignment;

		/**
		 * This method is to create an image from binary data
		 * 
		 * @param img_data
		 * 			The image data packed into longs, big-endian
		 * 			
		 * @return Image
		 * 		The Image
		 */
		private Image createImage(Component comp, long[] img_data)
		{
			if (img_data == null)
				return null;

			// Unpacks the longs big-endian: byte i comes from long i/8, shifted right by (7 -
			// i%8)*8 bits. Byte 0 is the top 8 bits of long 0, and byte 9 is bits 48..55 of long
			// 1. The buffer length is always a multiple of 8.
			byte[] img_buffer = new byte[img_data.length * 8];
			for (int i = 0; i < img_buffer.length; i++) {
				img_buffer[i] =
					(byte)((img_data[i/8] >> ((7 - (i % 8)) * 8)) & 0xFF);
			}
			// Waits until the image is fully decoded so that getWidth/getHeight return real sizes
			// instead of -1. If interrupted, null is returned.
			MediaTracker mt = new MediaTracker(comp);
			Image image = Toolkit.getDefaultToolkit().createImage(img_buffer);
			mt.addImage(image, 0);
			try	{
				mt.waitForAll();
			} catch (InterruptedException e) {
				return null;
			}
			// The tracker is only used for this one load, so the image is removed once it is
			// complete.
			mt.removeImage(image, 0);
			return image;
		}

		/**
		 * Constructor 
		 */
		public Picture(long[] img_data, byte alignment) {
			m_image = createImage(this, img_data);
			m_alignment = alignment;
			// The image size is only known here because createImage waited for loading.
			setSize(m_image.getWidth(null), m_image.getHeight(null));
		}

		/**
		 * This method returns the dimension of the image
		 */
		public Dimension getMinimumSize() {
			// Minimum and preferred size both equal the image size, so the layout never shrinks
			// the picture below it.
			return new Dimension(m_image.getWidth(null), m_image.getHeight(null));
		}

		/**
		 * This method returns the dimensions of the component
		 */
		public Dimension getPreferredSize() {
			return getMinimumSize();
		}

		/**
		 * This method handles the painting for the Picture component
		 */
		public void paint(Graphics g) {
			// The whole component area is filled first, so space beside the image shows the
			// background colour set by the caller.
			g.setColor(getBackground());
			g.fillRect(0, 0, getSize().width, getSize().height);
			int x = 0, y = 0;
			if (m_alignment == CENTER)
				x = (getSize().width - m_image.getWidth(null)) / 2;
			else if (m_alignment == RIGHT)
				x = getSize().width - m_image.getWidth(null);
			g.drawImage(m_image, x, y, this);
		}
	}

	/**
	 * This *.gif image is displayed in the upper left area of the info window.
	 */
	private static final long[] father_son_gif = {-10977661529601466L, 5279907617450295368L, 20266202615709763L,
			3669113436768269L, 795460439177498387L, 2311774952058201884L, 2168237128233857070L, 2967076328039923251L,
			3910873989295134529L, 5065509796377145918L, 6512585837413814610L, 5764566842228149774L,
			1014173115029460262L, 5707517809749086031L, 5714873654208057167L, 5714873654208057167L,
			5714873654208057167L, 5714873654208057167L, 5714873654208057167L, 5714873654208102336L, 4793872039310083L,
			81627752121303825L, 144049217831174146L, 216455360897089536L, 1029L, 851030607134660L, 17469040775725827L,
			73749759714198784L, 4328718340L, 1226406407294030626L, 4706649824952394625L, -6795627116977089855L,
			2680559060144910963L, -5592762914472591420L, 5630603340808192L, 0L, 4291035156L, 1225260573621485568L, 0L,
			281311768740609L, 581654821224192L, 8318421972520670306L, -4795741691741893506L, -385719595301663080L,
			1778597466227311296L, 8211646243047117753L, -71928129851889326L, -6880865885663371845L,
			-7518508518426967446L, -5251052040927043852L, -339256136647095166L, -5108262826052614522L,
			3915959460572581718L, 4108372702538306251L, 7613262479008438681L, 2481663230124748960L,
			2870073266902710399L, 756736948367440689L, 8956969010367853926L, 6219572124546448692L,
			-3360549975304816926L, 1862136721270690319L, -1553743421942759002L, 8355996787569605241L,
			-1267939299719372801L, 19869664447136819L, -4362125618400076773L, -205899795687760875L, -71856177311863445L,
			-8378012528982111611L, -3281034093852724482L, 6652198073182640626L, -5292820426939001217L,
			6464353217465129991L, 1895375523064446720L, -8023942964189894641L, -545695945107535179L,
			-4531501994139709963L, -8963555828066607130L, 7726326311511188419L, -1732288134369525525L,
			-4729297483000355091L, -7741820542361583731L, 95474276647318826L, -5072047520226743728L,
			4436420720418359862L, -8355697456716522271L, -5488813903597192865L, 1081931180263848344L,
			5050137775515481373L, 1900936015205491100L, -7138498247955617292L, -194204980543831411L,
			-7598644349884844610L, -8589390929799936287L, -1203855129867846102L, 1025496539743873416L,
			3237001277246015351L, 8612571869202835934L, 5420333695138271029L, 7400594466463522898L,
			8850218899232998500L, 7334431958439020752L, 4589372056008700362L, -9169189798883505992L,
			-3175689644290920179L, -5119759734519053212L, 7592311210915579433L, -8174965252756276620L,
			-3605499079752590442L, 4502752076045503860L, -8904652375898525958L, 8750052310077023008L,
			-2614369116174748823L, -5662766131304370166L, 7145152165888775824L, -3552252908807252125L,
			-1815634099122824348L, -7982470846879220610L, 6116820029348055858L, 1552124636117890510L,
			7723424410805576479L, -6798546088133321812L, 2755999153588426513L, 9117181744110680283L,
			-7918422631747408417L, -1341702945872021296L, -5223810924106671924L, 7801548228645432235L,
			8896581274898816019L, -7349127400261273139L, 5342970586013039678L, 8207364264154852070L,
			-4032583144968207671L, -5770492744604660562L, 5734856054315205751L, 6199389457254779567L,
			-5128011646086593913L, -3229503732457742261L, -1894586220674442826L, -7706270365327601599L,
			-1834172631885541176L, -1854857222557537815L, 6480352651078419593L, -3587385173671409805L,
			3737400903961505187L, -2878245828497926033L, -7813101272454671627L, 5023564601543962245L,
			6192951108243710486L, -8838311242671000542L, -9164521511065676700L, 767125264806105830L,
			2591350497166729715L, -5845232208015066799L, 4669518597645304340L, 8140291936525328202L,
			422676977084062002L, -3587629112186779837L, 6334623271818455079L, 4844788373718400563L,
			5647773574679094196L, -2890920529509081360L, -9086136310657502726L, 198435490228133401L,
			-3945680498031315991L, -2776934427373836462L, 1123656029056231407L, -3543472319181725156L,
			9094303629659827955L, 5551955584500251777L, -887642895021105457L, -8562416218109372637L,
			-4406503972124009047L, -5206805664420340692L, -3305071551881491041L, 2540245099944628261L,
			2598385235736186034L, -604064101717324580L, -6935956246479681964L, -5519213556161418662L,
			-8732024871226502645L, -4790949299002802432L, 7660737757076301951L, -4877893198949419346L,
			471934123486412379L, 5825283425662185189L, -5439047274555886057L, -8485729965659274511L,
			4654873140193228765L, 3509855780506636631L, -676099090210834919L, 7993075904675292443L,
			8262105585179196679L, 6497646546917985172L, 4972252186664545376L, -537114865128556371L,
			6239473470069245828L, -7682604896802532444L, 6524955403743992960L, -1772127518439652771L,
			-2719203075480107236L, -7953442081333666176L, -373781732443782069L, -874630711500963272L,
			-3159189135756581711L, -6019242826912120242L, -5737388390139584492L, -2243900410320529248L,
			-7044918612920176137L, 3425447734835839873L, 5761437943620387705L, 3876579217382094929L,
			-7563922558184701101L, -6966616849451901997L, 7933151747312961311L, 9031642598862684253L,
			5307026869135450004L, 8494866763285865585L, 2839359435892591589L, -1200186998302612123L,
			1813702141716311005L, 7652226301432735266L, 8737788475208234678L, -3011757205013616880L,
			5605267038731866447L, -6070788837573893247L, 6054540164900508918L, 7992449371231865544L,
			2459010964302135960L, -735242048305734513L, -410589690266205758L, -78087309255408500L, 8815519501662878674L,
			-3225482995593872004L, -6194239351345168711L, -6902868726563770871L, -4250143441412603378L,
			8790159889397482465L, 2663006806726134555L, -5545775813959227562L, 2060207642014219892L,
			-4918694524982132449L, 5400626078779293972L, 2453854226966299694L, 5745755862312291111L,
			918742555310364023L, 902435872565649968L, 6192887336619659028L, 5009301481620677316L, -4654806729656396396L,
			-2072121885741833396L, 7402492305896505625L, -3487579260107282018L, 5047888257874408526L,
			-8717971238652462003L, -8336139288096161026L, 1479118144746379891L, 1865775249291370366L,
			-4105782231205439236L, -6018509301891160319L, 7959848463472981150L, 6701901640225947049L,
			-8750594276026739637L, -8597157023982703541L, -6533104423547874665L, -282064736850676141L,
			5945877240532172800L};


	/**
	 * This *.gif image is displayed in the upper area of the info window next to the first image above
	 */
	private static final long[] slogan_gif = {5136714057254008577L, 1801657554267275263L, 7378698125341985932L,
			-8308381882781629726L, -2097889296425322119L, -1374463452084046347L, -749398977724962372L,
			-4846726454570460184L, -7013576343934698101L, -5513945588971885386L, -4767626467090866282L,
			151553436338491689L, 8430758745680875472L, -2962032897904381021L, 2176219565846176055L,
			9090582377262775115L, 6597031758897949815L, 3333655630736005681L, 8986290653392657797L,
			-7874611255531024675L, -5061248162421516183L, -7093278551561171837L, -8091115158588581701L,
			5864701904974496457L, -2528793250191904948L, 6816162739659453131L, 8902123223003428861L,
			-619113386874189071L, -795536550880350225L, -2602824743287853072L, -862968814028013577L,
			-576649440622953027L, -3109201817940483668L, -4092283831799928496L, 6814160377944139494L,
			4346411500727430121L, -1928294285044306228L, -3323600142753479210L, -3615299039266380186L,
			-7419926178176534158L, 8907395998485610655L, -580982099359039489L, -1L, -1L, -1L, -1L, -1L, -1L, -1L,
			-13893632L, 130846598103047L, -108085830504643194L, -8680537053616894578L, -8101815670912281194L,
			-7523097084231377506L, -6944372918555728474L, -6365651522798441216L, 1157726455039571382L,
			-5208208790266767849L, -5854466473329375802L, -8208346774744982578L, -3688217391389158628L,
			2098334219206712798L, -2341274633423936989L, -1791053954643333650L, -1502753085932374538L,
			-578438184788614879L, 2892527743268897285L, -8537939749554851472L, -6862774422063137608L,
			-4466292003571471908L, -3985224788269641032L, 8647231820311110216L, -8356339491831866847L,
			6112704593685597468L, 3347010818905621769L, 2096200751117939880L, -3367250621012369068L,
			1193183572637575217L, -1709528305679597384L, -4542510780712432563L, -8351937977891198921L,
			-4111661376113532930L, 2687035036005500170L, 888591285898846757L, 698694124175183032L, 3472568975522431233L,
			-9058831182559222757L, 4817101230534341634L, 4045042833669816466L, -840957821921606744L,
			6028981129707983534L, 3645783230956841487L, 41703616134797648L, -8857988267402732959L,
			-4212511275580694834L, -4865819391333336315L, -7880236635195401476L, -8493151936053961420L,
			5463359909652205083L, 5486536551590362086L, 1617386075588313234L, 2964329682880987466L,
			-4177298314806882219L, 5503685065412206789L, 1538173438991139336L, -8016271495090085590L,
			1173865313579776706L, -2218269508352341985L, 2373678854457290883L, 1250705135664792252L,
			-9205053382436158698L, 751152358658012392L, 7173955996539158531L, -564981235620053438L, 41096533097091404L,
			1038432181659779108L, -7853929853344150452L, -5177855058578447209L, 4410713712227456530L,
			2779382988879007491L, 2017824402047400230L, -7925442059030210566L, 2893445455347786496L,
			5990466064700540528L, 2924615333239595364L, -407435014561189660L, -7235606022074727912L,
			5938160499509224480L, -8549280247791440560L, -9006020114385983583L, -1891294707112423419L,
			916611672780706108L, 8180101143416389786L, -7558719126243767765L, 2860357822605141868L,
			2171558075247814883L, -7476218715363965780L, -476366137544005219L, -4037977738818160952L,
			-4566997507935133823L, 7064248629075570924L, -4834325714532992798L, 6624722003240380818L,
			-7425631339944338878L, 8039769980992268770L, 477565324921548980L, 77452607691124252L, -1745519688747769725L,
			886616421189763820L, -7491455387711016446L, 296088736115725296L, -1720140165170151628L,
			-5499880299534599744L, 2859008341511184L, 8100323480867382203L, -2959396115123267006L, 7840005571320529760L,
			476577641424527552L, -3399049363408650054L, 6571597659668018895L, 4737731230268701501L,
			-806845458868545562L, -5000216430895542936L, -2560481541132148194L, 8973428022664250382L,
			2509631746087328194L, -3094053202983382246L, 7250941714597761712L, -4502941731787636148L,
			5496869884523117058L, 7893607211971716050L, -5435328451219959171L, -6059273325037256151L,
			-2877534023287541334L, 6822314652093720298L, 703862152129371979L, 4449458880400570327L, 508032504385327642L,
			-877349844342825084L, 5246542622882147080L, -6420978501913072398L, 19730686048879876L, -231037381831563070L,
			741581032673012757L, -6695912731859009830L, 2416575374525977446L, -673035421734074136L,
			6119972939485501133L, 8596265711268667431L, 8224990723714978516L, -368112068214175409L,
			-7322695693340501754L, -9185635231887167080L, 3181421000902648415L, -5038727889627058096L,
			7512744831035586236L, 703137000116003114L, 6961698009608164048L, -9220622570107102837L,
			-9137131211492649534L, 5587015504619405325L, -7973417181525212336L, -3198195956575867379L,
			-4441738825438901755L, 4689362451897031649L, 721021991930637197L, 7729482192757573198L,
			2419156333657984967L, -5242155720630967428L, 2641546990399012657L, -1204807304708478384L,
			85336125522501825L, 820464927473713221L, -1785669484218908326L, 8845180016953272594L, 6354299028669237928L,
			-3025701624434512768L, 5506128420164318384L, 4067542508009362427L, 8522508407126459729L,
			-3813967425187486463L, 3067191161595727401L, 5563109319635312743L, -1217035486157426833L,
			424416720039977316L, 1068299122036153288L, -4143049917005751384L, 4687770505116951584L, 375426055230984848L,
			3230453815515317097L, 2054778728867601971L, -6603667355749113395L, -8327580067734540920L,
			-5040815428144186304L, 5383866155734550856L, 6351012574572061730L, 1360260816342896373L,
			-8522104099079532166L, -3181156679330955922L, 7943826281843595587L, -632284054656253935L,
			-1586957762784785531L, 5224925679345274495L, 8716060813693569788L, 4685482628828567037L,
			2460500215231748367L, 5636366364699833538L, 819325589826905419L, 281846870728461570L, -349979188809062146L,
			6096733925853553210L, -4538730301302736148L, 6671847857811027324L, -5396574163384107002L,
			-248260846699210987L, -7994972611380205491L, 3272651625879535758L, -6725650607506777691L,
			-8215048786560134622L, -894288684578411501L, 3656988941954558561L, -5354964664843947704L,
			2969062281563768299L, 2339363123213486848L, -4916472683607794352L, 3257639921320368390L,
			-7984854038670000462L, -3301180903146052894L, 524397236485245919L, -370817175272799399L,
			2897166998248297497L, 749065535762809432L, 2915424112182498812L, 584630517798993805L, -8898176556414445320L,
			-4460588448218363681L, 1043701258391127040L, 4251398048237748224L};

	/** colors used by the window */
	static final Color m_white = Color.white;
	static final Color m_orange = new java.awt.Color(0xFFAC1E);
	static final Color m_grey = new java.awt.Color(0x4C4C4C);
	static final Color m_lightgrey = Color.lightGray;

	/** horizontal rule, also defines the line width of the text output */
	final static String HR = 
	"--------------------------------------------------------------------------------------";

	/**
	 * The list order is the display order, and sections are shared, not copied.
	 */
	private ArrayList<Section> m_sections = new ArrayList<Section>();

	private String m_product_name = "SAP Java Connector";

	private String m_copyright =
		"Copyright (c) 2000-2011 Example Corp. All rights reserved.";

	private Section m_manifest = null;

	/**
	 * Creates a new {@link AboutDialog} containing the Java runtime section
	 * and the manifest of the own jar file, if any.
	 * You can add your own <code>AboutDialog.Section</code> objects.<br/> 
	 * 
	 * @param product_name The product or component this about information
	 * dialog is constructed for.
	 */
	public AboutDialog(String product_name) {

		// The manifest is read once, here, and kept apart from m_sections, so it is always shown
		// last. The Java runtime section is added first, so user sections follow it.
		m_product_name = product_name;
		m_manifest = getManifest();
		addSection(getJavaVersion());
	}

	/**
	 * This method appends the given {@link AboutDialog.Section} object
	 * to the end of this {@link AboutDialog}.
	 * The object will not be copied, therefore the {@link AboutDialog} changes 
	 * if the appended {@link AboutDialog.Section} is modified. 
	 * @param section The section to append
	 */
	public void addSection(Section section) {

		m_sections.add(section);
	}

	/**
	 * Evaluates the local jar file or directory the class passed as parameter
	 * was loaded from.
	 * 
	 * @param	cls	The class to investigate
	 * @return File path the provided class has been loaded from, or null if failed.
	 */
	protected static String getFilePathToClass(Class<?> cls)
	{
		String filepath = null;
		try{
			String rsc = cls.getName().replace('.', '/') + ".class";
			// A class from the bootstrap loader has a null class loader; the resulting exception
			// is swallowed below and the method returns null.
			URL url = cls.getClassLoader().getResource(rsc);
			String protocol = (url != null) ? url.getProtocol() : null;
			// Only classes loaded from a local jar or directory give a path; any other protocol,
			// or a missing resource, returns null.
			if ("jar".equals(protocol) || "file".equals(protocol))
			{
				// URLDecoder treats '+' as a form-encoded space, so literal plus signs are escaped
				// to %2B first; only real %XX escapes are decoded and a '+' in a directory name
				// survives.
				filepath = URLDecoder.decode(url.getFile().replace("+", "%2B"), "UTF-8"); // decode escapes like %20 -> ' ', keep '+'
				// Strips the resource path and its separator. A jar URL file looks like
				// "file:/x/lib.jar!/com/a/B.class", so the resource plus "!/" (2 chars) is
				// removed. A plain file URL looks like "/x/classes/com/a/B.class", so only the
				// resource plus "/" (1 char) is removed.
				filepath =
					filepath.substring(0, filepath.length() - rsc.length() - (("jar".equals(protocol)) ? 2 : 1));
				// The file part of a jar URL still carries the inner "file:" scheme, so both
				// prefixes are checked in this order.
				if (filepath.startsWith("jar:")) filepath = filepath.substring("jar:".length());
				if (filepath.startsWith("file:")) filepath = filepath.substring("file:".length());
				filepath = new File(filepath).getCanonicalPath();	// normalize file path by removing "sample/../file" parts
			}
		}
		catch(Throwable ex){
		}
		return filepath; 
	}

	/**
	 * This function attempts reading the manifest of its own jar file 
	 * and returns its contents as an {@link AboutDialog.Section}.
	 * If anything goes wrong, no exception is thrown and the entries
	 * read so far are returned.
	 * 
	 * @return The manifest file as a simple {@link AboutDialog.Section}
	 */
	protected Section getManifest() {
		Section section = new Section("Manifest");

		ZipInputStream is = null;
		try {
			String path = getOwnFilePath();
			if(path == null) return section;
			is = new ZipInputStream(new BufferedInputStream(new FileInputStream(path)));
			ZipEntry entry = null;
			// Skips entries until the manifest is found, matching the name case-insensitively.
			// After the break the stream is positioned at that entry's data, and reads end at the
			// end of that entry.
			while ((entry = is.getNextEntry()) != null) {

				if (entry.getName().equalsIgnoreCase("META-INF/MANIFEST.MF"))
					break;

				is.closeEntry();
			}

			// A jar without a manifest, or a plain directory, yields an empty section, which both
			// display methods skip.
			if (entry == null) return section;

			LineNumberReader in = new LineNumberReader(new InputStreamReader(is));

			String line = null;
			while ((line = in.readLine()) != null) {
				// a line starting with a space continues the value of the previous entry
				if (line.startsWith(" ") && section.getNumEntries() > 0) {
					// Edits the stored pair directly, since Section offers no setter; this relies
					// on NamedValuePair values never being null.
					section.m_entries.get(section.getNumEntries() - 1).m_value += line.substring(1);
					continue;
				}
				// parse manifest entry
				int index_of_separator = line.indexOf(":");

				// Requires a non-empty name. Lines without a colon, such as the blank lines
				// between manifest sections, are ignored. Entries of all sections are flattened
				// into one list, and duplicate names are kept.
				if (index_of_separator > 0) {
					String name = line.substring(0, index_of_separator).trim();
					String value;
					if (index_of_separator < line.length())
						value = line.substring(index_of_separator + 1).replaceFirst("^\\s+", ""); // keep trailing spaces, a continuation may follow
					else // last value empty
						value = "";

					section.addEntry(name, value);
				}
			}

		} 
		catch (Throwable ex) {
		} 
		finally {
			// Closing the zip stream also closes the underlying file stream and the reader that
			// wraps it.
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException ioe) {
			}
		}
		return section;
	}

	/**
	 * Returns the path of the jar file or directory this object's class
	 * has been loaded from, or null if it cannot be determined.
	 */
	protected String getOwnFilePath()
	{
		return getFilePathToClass(this.getClass());	
	}

	/**
	 * Returns version information of the Java VM running.
	 */
	private Section getJavaVersion() {
		Section section = new Section("Java Runtime");

		String os_version =
			System.getProperty("os.name") + " " + System.getProperty("os.version") + " for " + System.getProperty("os.arch");
		String java_version =
			System.getProperty("java.version") + " " + System.getProperty("java.vendor");
		String default_charset = Charset.defaultCharset().name();

		section.addEntry("Operating System", os_version);
		section.addEntry("Java VM",          java_version);
		section.addEntry("Default charset",  default_charset);
		
		return section;
	}

	/**
	 * This method displays the About dialog. 
	 * It takes one optional argument. Specifying 
	 * <code>-stdout</code> will force that the 
	 * about dialog output is printed to 
	 * <code>System.out</code> via {@link #printTo(PrintWriter)}.
	 * 
	 * Otherwise a graphical window is displayed. If 
	 * displaying the window fails, the output is 
	 * printed to <code>System.out</code> instead.
	 * 
	 * @param argv Command line arguments.
	 */
	public void show(String[] argv) {

		// argv must not be null. Only a first argument equal to "-stdout", ignoring case, selects
		// console output; any other argument opens the window.
		if ((argv.length < 1) || !"-stdout".equalsIgnoreCase(argv[0])) {
			try {
				printToWindow();
				return;
			} catch (Exception ex) {
			}
		}

		// print to console default
		printTo(new PrintWriter(new BufferedOutputStream(System.out)));
	}

	/**
	 * This method pads a string to the center of a line.
	 */
	private String center(String str) {
		// Any odd remainder goes to the right. An inner width of 9 and a 4-character string give 2
		// spaces on the left and 3 on the right. A string longer than the inner width gets no
		// padding, and the line is wider than HR.
		int leftPadding = (HR.length() - 2 - str.length()) / 2;
		int textEnd = leftPadding + str.length();
		int innerWidth = HR.length() - 2;

		StringBuilder sb = new StringBuilder(HR.length());

		sb.append('|');

		for (int i = 0; i < leftPadding; i++)
			sb.append(' ');

		sb.append(str);

		for (int i = textEnd; i < innerWidth; i++)
			sb.append(' ');

		sb.append('|');

		return sb.toString();
	}

	/**
	 * This method prints the about dialog as plain text.
	 */
	public void printTo(PrintWriter out) {

		out.println(HR);

		out.println(center(m_product_name));
		out.println(center(m_copyright));
		out.println(center("Version Information"));

		out.println(HR);
		out.flush();

		Iterator<Section> it = m_sections.iterator();
		Section section;
		// The first pass finds the longest entry name over all sections, excluding the manifest,
		// so that values line up in one column across sections.
		int maxlen = 0;
		while (it.hasNext()) {
			section = it.next();
			for (int i = 0; i < section.getNumEntries(); i++) {
				maxlen = Math.max(maxlen, section.getEntryName(i).length());
			}
		}

		// Example: the longest name "Operating System" (16) gives maxlen 20. "Java VM" (7) then
		// gets 13 spaces and the longest name 4, so every value starts at column maxlen + 2 = 22.
		maxlen += 4;
		it = m_sections.iterator();
		while (it.hasNext()) {
			section = it.next();

			out.println(section.getTitle()+":");
			for (int i = 0; i < section.getNumEntries(); i++) {
				String name = section.getEntryName(i);
				int padding = maxlen - name.length();

				out.print(" "+name+":");
				for (int j = 0; j < padding; j++)
					out.print(" ");
				out.println(section.getEntryValue(i));
			}
			out.flush();
		}
		out.println(HR);
		out.flush();

		// manifest entries, if any
		if ((m_manifest != null) && m_manifest.getNumEntries() != 0) {
			out.println(center(m_manifest.getTitle()));
			out.println(HR);
			out.flush();
			for (int i = 0; i < m_manifest.getNumEntries(); i++) {
				out.println(m_manifest.getEntryName(i)+ ": "+ m_manifest.getEntryValue(i));
			}
			out.println(HR);
			out.flush();
		}
	}

	/**
	 * Display a window with graphical information on Java 
	 * runtime etc. This method should not be called
	 * if running in a non-GUI (batch) mode.
	 */
	private void printToWindow() throws Exception {

		Font title_font = new Font("Helvetica", Font.BOLD, 16);
		Font header_font = new Font("Helvetica", Font.BOLD, 14);
		Font normal_font = new Font("Helvetica", Font.PLAIN, 12);
		Frame frame = new Frame(m_product_name);
		// Closing the window ends the whole JVM with status 0, not just this dialog, as does the
		// Close button below.
		class WindowHandler extends WindowAdapter 
		{
			 public void windowClosing(WindowEvent evt)
			 {
				 System.exit(0);
			 }
		}
		frame.addWindowListener(new WindowHandler()); 
		frame.setBackground(m_white);
		frame.setFont(title_font);

		// c1 places a component in the left column, and c2 ends the row with REMAINDER. Every row
		// below is added as one c1 component followed by one c2 component. Changing that order
		// shifts all following cells.
		GridBagConstraints c0 = new GridBagConstraints();
		c0.fill = GridBagConstraints.BOTH;
		c0.weightx = 0.0;
		c0.gridwidth = GridBagConstraints.REMAINDER;
		c0.gridheight = 1;
		c0.insets = new Insets(0, 0, 0, 0);

		GridBagConstraints c1 = new GridBagConstraints();
		c1.fill = GridBagConstraints.BOTH;
		c1.weightx = 1.0;
		c1.anchor = GridBagConstraints.WEST;
		c1.gridheight = 1;
		c1.insets = new Insets(0, 0, 0, 0);

		GridBagConstraints c2 = new GridBagConstraints();
		c2.fill = GridBagConstraints.BOTH;
		c2.weightx = 1.0;
		c2.gridwidth = GridBagConstraints.REMAINDER;
		c2.anchor = GridBagConstraints.WEST;
		c2.gridheight = 1;
		c2.insets = new Insets(0, 0, 0, 0);

		Picture picture;
		GridBagLayout layout = new GridBagLayout();
		Panel display_panel = new Panel(layout);

		frame.add(display_panel, BorderLayout.CENTER);
		display_panel.add(picture = new Picture(father_son_gif, Picture.CENTER));
		picture.setBackground(m_grey);
		layout.setConstraints(picture, c1);
		// setConstraints copies the constraints, so temporarily anchoring c2 to NORTH affects only
		// the slogan picture. It is reset to WEST right after for all later rows.
		c2.anchor = GridBagConstraints.NORTH;
		display_panel.add(picture = new Picture(slogan_gif, Picture.CENTER));
		layout.setConstraints(picture, c2);
		c2.anchor = GridBagConstraints.WEST;

		Label label;
		// A blank label fills the left cell so the coloured band continues next to the product
		// name; the same pattern pads other rows below.
		display_panel.add(label = new Label("   ", Label.CENTER));
		label.setFont(header_font);
		label.setBackground(m_orange);
		layout.setConstraints(label, c1);
		display_panel.add(label = new Label(m_product_name, Label.CENTER));
		label.setFont(title_font);
		label.setForeground(m_grey);
		label.setBackground(m_orange);
		layout.setConstraints(label, c2);
		display_panel.add(label = new Label("   ", Label.LEFT));
		label.setBackground(m_grey);
		layout.setConstraints(label, c1);
		display_panel.add(label = new Label(m_copyright, Label.CENTER));
		label.setFont(normal_font);
		label.setForeground(m_grey);
		layout.setConstraints(label, c2);

		Iterator<Section> it = m_sections.iterator();
		Section section;
		TextArea text;
		while (it.hasNext()) {
			section = it.next();

			display_panel.add(label = new Label(" "+section.getTitle(), Label.LEFT));
			label.setFont(header_font);
			label.setBackground(m_grey);
			label.setForeground(m_white);
			layout.setConstraints(label, c1);
			display_panel.add(label = new Label(" ", Label.LEFT));
			layout.setConstraints(label, c2);
			label.setBackground(m_white);
			label.setForeground(m_grey);

			for (int i = 0; i < section.getNumEntries(); i++) {
				String name = section.getEntryName(i);
				String value = section.getEntryValue(i);

				display_panel.add(label = new Label("   "+name+":", Label.LEFT));
				label.setFont(normal_font);
				label.setBackground(m_grey);
				label.setForeground(m_white);
				layout.setConstraints(label, c1);
				// Values longer than 100 characters go into a 4-row read-only scrolling TextArea
				// instead of a Label, so they scroll rather than widen the non-resizable window.
				if (value.length() <= 100) {
					display_panel.add(label = new Label(value, Label.LEFT));
					label.setFont(normal_font);
					label.setBackground(m_white);
					label.setForeground(m_grey);
					layout.setConstraints(label, c2);
				} else {
					display_panel.add(text = new TextArea(value, 4, 1, TextArea.SCROLLBARS_VERTICAL_ONLY));
					layout.setConstraints(text, c2);
					text.setFont(normal_font);
					text.setBackground(m_white);
					text.setForeground(m_grey);
					text.setEditable(false);
				}
			}
		}
		// All manifest entries go into a single read-only TextArea, one "name: value" line each,
		// after the user sections.
		if ((m_manifest != null) && m_manifest.getNumEntries() > 0) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < m_manifest.getNumEntries(); i++) {
				sb.append(m_manifest.getEntryName(i));
				sb.append(": ");
				sb.append(m_manifest.getEntryValue(i));
				sb.append('\n');
			}
			display_panel.add(label = new Label(" "+m_manifest.getTitle(), Label.LEFT ));
			label.setFont(header_font);
			label.setBackground(m_grey);
			label.setForeground(m_white);
			layout.setConstraints(label, c1);
			display_panel.add(label = new Label(" ", Label.LEFT));
			label.setBackground(m_white);
			label.setForeground(m_grey);
			layout.setConstraints(label, c2);
			display_panel.add(label = new Label("   ", Label.LEFT));
			label.setFont(header_font);
			label.setBackground(m_grey);
			label.setForeground(m_white);
			layout.setConstraints(label, c1);
			display_panel.add(text = new TextArea(sb.toString()));
			layout.setConstraints(text, c2);
			text.setFont(normal_font);
			text.setBackground(m_white);
			text.setForeground(m_grey);
			text.setEditable(false);
		}
		Panel button_panel = new Panel(new FlowLayout());
		button_panel.setBackground(m_orange);
		frame.add(button_panel, BorderLayout.SOUTH);

		Button button;
		button_panel.add(button = new Button(" Close "));
		button.setBackground(m_grey);
		button.setForeground(m_white);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				System.exit(0);
			}
		});

		// pack computes the layout; the frame is then fixed at its preferred size. setVisible
		// returns at once, and the AWT event thread keeps the JVM running until the window is
		// closed.
		frame.setResizable(false);
		frame.pack();
		frame.setSize(frame.getPreferredSize());
		frame.setVisible(true);
	}
}
