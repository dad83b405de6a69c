/*
 * Collects the string keys and integer codes shared across the package: slip envelope keys,
 * license attribute keys, and code sets for term types, platforms, server and license types,
 * duplication modes and slip file formats. License uses these keys to read its two attribute maps
 * and compares parsed integers with these codes. LicenseManager uses the slip type codes to choose
 * how each file is parsed, and ATTR_SLIPFILENAME to record where a slip came from. Several code
 * sets depend on specific values, such as -1 meaning none, so changing a value here changes how
 * License interprets stored attributes.
 */
package com.tormevo.slipreader;

class ParamData
{
    /**
     * Envelope keys use dotted names, unlike the flat attribute keys that follow.
     */
    public static final String ENVELOPE_LICENSEDPERSON = "licensed.person";
    public static final String ENVELOPE_LICENSEDCOMPANY = "licensed.company";
    public static final String ENVELOPE_LICENSEDSERIAL = "licensed.serialno";
    public static final String ENVELOPE_SESSIONLOCK = "nodelock.session";
    public static final String ENVELOPE_NODELOCK = "nodelock.node";
    public static final String ENVELOPE_SILENTIMPORT = "import.silent";
    public static final String ENVELOPE_IMPORTABLE = "import.allowed";
    public static final String ENVELOPE_EXPORTABLE = "export.allowed";
    public static final String ENVELOPE_MAXINSTALLS = "constraint.maxinstalls";
    public static final String ENVELOPE_MAXUSERS = "constraint.users";
    public static final String ENVELOPE_OWNERFIRSTNAME = "e.first";
    public static final String ENVELOPE_OWNERLASTNAME = "e.last";
    public static final String ENVELOPE_LOGIN = "e.login";
    public static final String ENVELOPE_SIGN = "e.sign";
    public static final String ENVELOPE_SIGN2 = "e.sign2";
    public static final String ENVELOPE_PROTOCOL ="e.pt";
    public static final String ENVELOPE_PACKAGETITLE = "e.pkg";
    public static final String ENVELOPE_OEMTYPE = "oem.type";
    public static final String ENVELOPE_OEMPATH = "oem.path";
    public static final String ENVELOPE_OEMPRODUCT = "oem.product";
    public static final String ENVELOPE_OEMVENDOR = "oem.vendor";
    public static final String ENVELOPE_ROLE_ID = "role.id";
    public static final String ENVELOPE_ROLE_LABEL = "role.lbl";
    public static final String ENVELOPE_PORT = "e.port";
    public static final String ENVELOPE_BASE_VERSION = "e.base";
    public static final String ENVELOPE_BELISE_LOCK = "nodelock.physical";
    public static final String ENVELOPE_BACKUP_LOCK = "backuplock.physical";
    public static final String ENVELOPE_REPORT_ACCESS = "srep.access";
    public static final String ENVELOPE_BACKUP_GRACE_PERIOD = "backup.graceperiod";
    public static final String ENVELOPE_BACKUP_HEARTBEAT = "backup.heartbeat";
    public static final String ENVELOPE_VENDOR_NAME = "vendor.name";


    protected static final int SIGN2_EXCLUSIVE_PROTOCOL = 1;
    protected static final int SIGN_PROTOCOL = 6;
    protected static final int RSA_SIGN_PROTOCOL = 10;
    protected static final String BLANK_SIGN = "0";
        // Standard Attributes
    public static final String ATTR_TERMTYPE = "termtype";
    public static final String ATTR_EXP_DATE = "xpdate";
    public static final String ATTR_EXP_DAYS = "xpdays";
    public static final String ATTR_NONCOMMERCIAL = "noncommercial" ;
    /**
     * Appended to an attribute key to find its display label, so termtype becomes termtype_label.
     */
    public static final String ATTR_LABELPOSTFIX = "_label";
    public static final String ATTR_SERIALNO = "serialno";
    public static final String ATTR_KEY = "key";
    public static final String ATTR_TEMPORARY = "templicense";
    public static final String ATTR_TRIAL = "trial";
    public static final String ATTR_NAGGY = "naggy";
    public static final String ATTR_EXPORTABLE = "exportable";
    public static final String ATTR_UPGRADE = "upgrade";
    public static final String ATTR_INTERNALUSE = "internaluse";
    public static final String ATTR_ISBETA = "beta";
    public static final String ATTR_EXPIRED = "xprd";
    public static final String ATTR_ENABLED = "nbld";
    public static final String ATTR_TRANSIENT = "tnst";
    public static final String ATTR_DATE_CREATED = "crd";
    public static final String ATTR_PRODUCTID = "productid";
    public static final String ATTR_PRODUCTSKU = "productsku";
    public static final String ATTR_PLATFORM = "platform";
    public static final String ATTR_HOSTPRODUCTID = "hostpid";
    public static final String ATTR_HOSTSKUID = "hostskuid";
    public static final String ATTR_TITLE = "title";
    public static final String ATTR_PRODUCT = "product";
    public static final String ATTR_VERSION = "version";
    public static final String ATTR_SKU = "sku";
    public static final String ATTR_ALT_PRODUCT_LABEL = "altlabel";
    public static final String ATTR_ALT_SKU_LABEL = "altskulabel";
    /**
     * LicenseManager stores each slip's absolute path under this key, first in the slip and then
     * in the License built from it.
     */
    public static final String ATTR_SLIPFILENAME = "slipfilename";
    public static final String ATTR_CUSTOM_SUITE_ID="csid";
    public static final String ATTR_CUSTOM_PKG_TITLE="pkgtitle";
    public static final String ATTR_ADD_ON = "addon";
    public static final String ATTR_RANDOM_KEY = "rndkey";

    public static final int LICENSE_MANAGER_PID = -5120302;
    public static final int LICENSE_MANAGER_SKU = -234302;

    public static final String Yes = "Yes";
    public static final String No = "No";


    /**
     * Codes for the termtype attribute: License.isPermanent tests for 0, isExactDate tests for 1,
     * and isTerm treats any value above 0 as a term license.
     */
    public static final int TERM_TYPE_INFINITE = 0;
    public static final int TERM_TYPE_EXACTDATE = 1;
    public static final int TERM_TYPE_DAYSFROMINSTALL = 2;
    public static final int TERM_TYPE_DAYSFROMREGISTER = 3;
    public static final int TERM_TYPE_THREE_MONTHS = 4;
    public static final int TERM_TYPE_SIX_MONTHS = 5;
    public static final int TERM_TYPE_12_MONTHS = 6;
    public static final int TERM_TYPE_ENTERPRISE = 7;
    /**
     * Indexed by term type code, so the array must stay in the same order as codes 0 to 7;
     * termTypeLabel[TERM_TYPE_ENTERPRISE] is the eighth entry.
     */
    public static final String[] termTypeLabel ={"Unlimited","Exact Date",
            "Days from Install","Days from registering","3 Months",
            "6 Months","12 Months","Networked License"};

    public static final int NONCOMM_NO = 0;
    public static final int NONCOMM_YES = 1;
    /**
     * Indexed by NONCOMM_NO (0) and NONCOMM_YES (1), in that order.
     */
    public static final String[]  commercialLabel = {"No","Yes"};

    /**
     * Possible values of the platform attribute returned by License.getPlatformId, with 0 standing
     * for all platforms.
     */
    public static final int PLATFORM_ALL = 0;
    public static final int PLATFORM_WIN32 = 1;
    public static final int PLATFORM_SOLARIS = 2;
    public static final int PLATFORM_LINUX = 3;
    public static final int PLATFORM_MAC = 4;
    public static final int PLATFORM_HPUX = 5;
    public static final int PLATFORM_AIX = 6;

    //License Server

    public static final String gracePeriod = "rmtm";
    public static final String serverIp = "sip";
    public static final String serverPort = "sprt";
    public static final String backupIp = "bsip";
    public static final String backupPort = "bsprt";
    public static final String heartBeat = "hbeat";
    /**
     * License.getLserverType reads this key from the custom map and compares the parsed result
     * with the SERVER_ codes.
     */
    public static final String serverType = "styp";
    /**
     * License.getLicenseType reads this key from the custom map, and its result lines up with the
     * LICTYPE_ codes.
     */
    public static final String licenseType = "ltyp";
    public static final String poolVersion = "pver";
    public static final String borrowStoreName = "bsn";
    public static final String deploymentType = "dploy";

    public static final String rx1 = "rx1";
    public static final String rx2 = "rx2";
    public static final String rx3 = "rx3";
    public static final String rx4 = "rx4";
    public static final String rx5 = "rx5";
    public static final char RESERVED_DELIMITER = ':';

    public static final String numNamed = "nnmd";
    public static final String numFloating = "nflt";
    public static final String dupNamed = "dupnmd";
    public static final String dupFloating = "dupflt";
    public static final String entryGracePeriod = "lftm";
    public static final String maxDays = "maxd";
    public static final String guid = "crtd";
    public static final String combine = "cmbn";
    public static final String fqdn = "fqdn";
    public static final String cert = "cert";
    public static final String onlineLimit = "olmt";

    /**
     * DUP_NONE is 2 to the 27th power, a single high bit well apart from the small DUP_ codes 0 to
     * 3.
     */
    public static final int DUP_NONE = 134217728;
    public static final int DUP_SITE = 0;
    public static final int DUP_USER = 1;
    public static final int DUP_HOST = 2;
    public static final int DUP_UH = 3;

    public static final int ADD_ON_SET = 1;
    public static final int ADD_ON_NONE = 0;    

    /**
     * SERVER_NONE equals the -1 that License.getLserverType passes to Transformer.parseInt, and
     * isEnterpriseInfo is true for any other value.
     */
    protected static final int SERVER_NONE = -1;
    protected static final int SERVER_BELISE = 0;
    protected static final int SERVER_FLEXLM = 1;

    /**
     * LICTYPE_NONE likewise equals the -1 that License.getLicenseType passes to
     * Transformer.parseInt.
     */
    protected static final int LICTYPE_NONE = -1;
    protected static final int LICTYPE_FLOATING = 0;
    protected static final int LICTYPE_NAMED = 1;
    protected static final int LICTYPE_ANY = 2;

    protected static final int POOL_NONE = 0;
    protected static final int POOL_1 = 1;
    protected static final int POOL_2 = 2;

    public static final int FQDN_IGNORE = -1;
    public static final int FQDN_OFF = 0;
    public static final int FQDN_ON = 1;

    public static final int DTYPE_NONE = 0;
    public static final int DTYPE_V1 = 1;

    //Slip Types
    public static final int TYPE_BIN = 0;
    public static final int TYPE_TXT = 1;

    // Other Attributes
    public static final String ATTR_LOCK_NAME = "locflag";
}
