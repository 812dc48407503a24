/*
 * Abstract base for leaf layout parts written as `<macro .../>` tags, plus a static registry that
 * turns each tag into a concrete macro. The public getMacro reads the tag's attributes into a
 * Properties object and looks up the class under its "type" and then its "subtype" value. It
 * builds that class by reflection with the parent part and adds it to the caller's list;
 * validation failures are kept in m_serror instead of being thrown, and an unknown or incomplete
 * tag becomes a MacroError. Macros have no children, so the tree-editing methods throw, and
 * rendering goes through getMacroHtml.
 */
package mellevex.layout.macro;

import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.DummyLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.macro.button.ApproveButtonMacro;
import mellevex.layout.macro.button.BackButtonMacro;
import mellevex.layout.macro.button.CancelButtonMacro;
import mellevex.layout.macro.button.CopyButtonMacro;
import mellevex.layout.macro.button.DictationButtonMacro;
import mellevex.layout.macro.button.PopupAddRecordButtonMacro;
import mellevex.layout.macro.button.PrintButtonMacro;
import mellevex.layout.macro.button.RecordButtonMacro;
import mellevex.layout.macro.button.RedictationButtonMacro;
import mellevex.layout.macro.button.RemoveAddendumButtonMacro;
import mellevex.layout.macro.button.SaveAndCreateCloneButtonMacro;
import mellevex.layout.macro.button.SaveAndCreateNewButtonMacro;
import mellevex.layout.macro.button.SaveAndCreateOrderButtonMacro;
import mellevex.layout.macro.button.SaveAndNewPatientButtonMacro;
import mellevex.layout.macro.button.SaveAndScheduleButtonMacro;
import mellevex.layout.macro.button.SaveButtonMacro;
import mellevex.layout.macro.button.SaveConfirmButtonMacro;
import mellevex.layout.macro.button.SkipButtonMacro;
import mellevex.layout.macro.button.UnfinalButtonMacro;
import mellevex.layout.macro.button.UploadButtonMacro;
import mellevex.layout.macro.complex.ReportButtonsMacro;
import mellevex.layout.macro.counter.CharCounterMacro;
import mellevex.layout.macro.counter.WordCounterMacro;
import mellevex.layout.macro.input.CheckBoxInputMacro;
import mellevex.layout.macro.input.DateTimeInputMacro;
import mellevex.layout.macro.input.ForeignIDInputMacro;
import mellevex.layout.macro.input.GeneratedDBInputMacro;
import mellevex.layout.macro.input.GenericDBInputMacro;
import mellevex.layout.macro.input.IndicatorInputMacro;
import mellevex.layout.macro.input.NatLimitedFIDInputExceptMyselfMacro;
import mellevex.layout.macro.input.NatLimitedFIDInputMacro;
import mellevex.layout.macro.input.NoteInputMacro;
import mellevex.layout.macro.input.OrderProcedureInputMacro;
import mellevex.layout.macro.input.PopupIDSelectorInputMacro;
import mellevex.layout.macro.input.RadiologistInputMacro;
import mellevex.layout.macro.input.RestrictableInputMacro;
import mellevex.layout.macro.input.SelectInputMacro;
import mellevex.layout.macro.input.StatusInputMacro;
import mellevex.layout.macro.input.TextAreaInputMacro;
import mellevex.layout.macro.input.TypeAheadInputMacro;
import mellevex.layout.macro.label.AddendumIndicatorMacro;
import mellevex.layout.macro.label.CurrentDTLabelMacro;
import mellevex.layout.macro.label.DateTimeLabelMacro;
import mellevex.layout.macro.label.ExpressionLabelMacro;
import mellevex.layout.macro.label.GenericDBLabelMacro;
import mellevex.layout.macro.label.GenericTitleMacro;
import mellevex.layout.macro.label.HeaderLabelMacro;
import mellevex.layout.macro.label.ImageLabelMacro;
import mellevex.layout.macro.label.InstitutionLabelMacro;
import mellevex.layout.macro.label.KeyImagesCounterMacro;
import mellevex.layout.macro.label.ListLabelMacro;
import mellevex.layout.macro.label.ReportImagesMacro;
import mellevex.layout.macro.label.ReportStatusMacro;
import mellevex.layout.macro.label.StudyCommentMacro;
import mellevex.layout.macro.label.TextLabelMacro;
import mellevex.layout.macro.misc.AggregateDecoyMacro;
import mellevex.layout.macro.misc.HL7TestMiscMacro;
import mellevex.layout.macro.url.ListURLMacro;
import mellevex.layout.macro.url.OpenURLMacro;
import mellevex.layout.macro.url.QuickViewURLMacro;
import mellevex.layout.macro.url.ReportURLMacro;

import java.io.BufferedReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public abstract class Macro extends LayoutPart {



  /**
   * Data-source names; VALIDSOURCES below uses them to record which sources each layout type
   * allows.
   */
  protected static final String SRCADDENDUM = "addendum";
  protected static final String SRCEXTERNAL = "external";
  protected static final String SRCREPORT = "report";
  protected static final String SRCSTUDY = "study";

  /**
   * Property keys; getMacro requires both TYPE and SUBTYPE among a tag's attributes before it
   * looks up a class.
   */
  protected static final String TYPE = "type";
  protected static final String SUBTYPE = "subtype";
  protected static final String DATALINK = "content";

  /**
   * Macro families, used as the outer keys of MACROMAP and matched against a tag's "type"
   * attribute.
   */
  public static final String BUTTON = "button";
  public static final String COMPLEX = "complex";
  public static final String COUNTER = "counter";
  public static final String INPUT = "input";
  public static final String LABEL = "label";
  public static final String MISC = "misc";
  public static final String URL = "url";

  /**
   * Button subtypes; these and the lists below are the inner keys of MACROMAP within their family.
   */
  public static final String APPROVE = "approve";
  public static final String CANCEL = "cancel";
  public static final String DICTATION = "dictation";
  public static final String REDICTATION = "redictation";
  public static final String SAVE = "save";
  public static final String SAVEANDCREATEORDER = "saveandcreateorder";
  public static final String SAVEANDSCHEDULE = "saveandschedule";
  public static final String SAVEANDCREATECLONE = "saveandcreateclone";
  public static final String SAVEANDCREATENEW = "saveandcreatenew";
  public static final String SAVEANDNEWPATIENT = "saveandnewpatient";
  public static final String SAVECONFIRM = "saveconfirm";
  public static final String UPLOAD = "upload";
  public static final String PRINT = "print";
  public static final String UNFINAL = "unfinal";
  public static final String DELETEADDENDUM = "deleteaddendum";
  public static final String BACK = "back";
  public static final String RECORDOPER = "recordoper";
  public static final String POPUPADDRECORD = "popupaddrecord";
  public static final String COPY = "copy";
  public static final String SKIP = "skip";

  protected static final String REPORTBUTTONS = "reportbuttons";

  protected static final String CHAR = "char";
  protected static final String WORD = "word";

  /**
   * Some subtype values repeat across families ("datetime" and "generic" here and among the
   * labels), which works because each family has its own inner map.
   */
  protected static final String DATETIMEINPUT = "datetime";
  protected static final String RADIOLOGISTCOMBO = "radiologist";
  protected static final String STATUSINPUT = "status";
  protected static final String TEXTAREA = "textarea";
  protected static final String NOTE = "note";
  protected static final String INDICATOR = "indicator";
  protected static final String GENERICINPUT = "generic";
  protected static final String FOREIGNID = "foreignid";
  protected static final String POPUPID = "popupid";
  protected static final String FILTEREDID = "filteredid";
  protected static final String FILTEREDEXCEPTID = "filteredexceptid";
  protected static final String CHECKBOX = "checkbox";
  protected static final String ORDERPROCEDURE = "orderprocedure";
  protected static final String GENERATEDINPUT = "generated";
  protected static final String RESTRICTABLEINPUT = "restrictable";
  protected static final String TYPEAHEAD = "typeahead";
  protected static final String SELECTINPUT = "select";

  protected static final String ADDENDUMINDICATOR = "addendumindicator";
  protected static final String DATETIMELABEL = "datetime";
  protected static final String IMAGE = "image";
  protected static final String INSTITUTION = "institution";
  protected static final String KEYIMAGESCOUNT = "keyimagescount";
  protected static final String REPORTIMAGES = "reportimages";
  protected static final String REPORTSTATUS = "reportstatus";
  protected static final String TEXT = "text";
  protected static final String LISTNAME = "listname";
  protected static final String GENERICLABEL = "generic";
  protected static final String GENERICTITLE = "title";
  protected static final String HEADER = "header";
  protected static final String CURRENTDT = "currentdt";
  protected static final String SYCM = "studycomments";
  protected static final String EXPRESSION = "expression";

  protected static final String SENDREPORTHL7 = "sendreporthl7";
  protected static final String AGGREGATEDECOY = "aggregatedecoy";

  /**
   * "report" here is a url subtype and has no link to SRCREPORT, though the strings are equal.
   */
  protected static final String LISTURL = "list";
  protected static final String OPENURL = "open";
  protected static final String QUICKVIEWURL = "quickview";
  protected static final String REPORTURL = "report";


  public Macro(LayoutPart parent) {
    super(parent, null);
  }

  /**
   * Default focus id for a macro; it returns null, so the two-argument overload keeps the given id
   * unless a subclass overrides this.
   */
  public String getFocusID(DBLayoutDataSource ds) {
    return null;
  }

  /**
   * Example: with defaultID "a", no "grabfocus" and an own id "f1", the result stays "a". With
   * defaultID "" or null it becomes "f1". With "grabfocus" set to "true" it is "f1" as well, but a
   * null own id always leaves defaultID in place.
   */
  public final String getFocusID(DBLayoutDataSource ds, String defaultID) {
    String id = defaultID;
    String cid = getFocusID(ds);
    // the macro's own focus id replaces the given one if "grabfocus" is set
    // or if no id has been given yet
    if ("true".equals(getProperty("grabfocus")) || id == null || "".equals(id)) {
      if (cid != null) {
        id = cid;
      }
    }
    return id;
  }
  
  
  /**
   * Returns the subtype names of one family, or null for an unknown family. The set is the
   * registry map's live key view, so removing from it removes that registration.
   */
  public final static Set<String> getSubtypes(String type) {
    if (MACROMAP.containsKey(type)) {
      return MACROMAP.get(type).keySet();
    }
    else {
      return null;
    }
  }
  
  
  /**
   * Layout type to allowed data sources. Every entry of LAYOUTTYPES starts with an empty set;
   * "report" then gets all four sources and "notify" only the study source, while every other type
   * stays empty.
   */
  protected static final Map<String, Set<String>> VALIDSOURCES = new HashMap<>();
  static {
    for(int i=0; i<LAYOUTTYPES.size(); ++i) {
      VALIDSOURCES.put(LAYOUTTYPES.get(i), new HashSet<String>());
    }
    // These gets rely on LAYOUTTYPES holding "report" and "notify"; otherwise get returns null and
    // class initialization fails.
    VALIDSOURCES.get("report").add(SRCSTUDY);
    VALIDSOURCES.get("report").add(SRCREPORT);
    VALIDSOURCES.get("report").add(SRCADDENDUM);
    VALIDSOURCES.get("report").add(SRCEXTERNAL);
    VALIDSOURCES.get("notify").add(SRCSTUDY);
  }

  /**
   * Family name to (subtype name to macro class). To add a macro, put its class in the matching
   * family map below; getMacro builds it through its first declared constructor with the parent as
   * the only argument.
   */
  private static final Map<String, Map<String, Class<?>>> MACROMAP;
  static {
    MACROMAP = new HashMap<>();
    // A fresh map is created for each family after the previous one is stored, so no two families
    // share entries.
    Map<String, Class<?>> m = new HashMap<>();
    
    m.put(APPROVE, ApproveButtonMacro.class);
    m.put(CANCEL, CancelButtonMacro.class);
    m.put(DICTATION, DictationButtonMacro.class);
    m.put(REDICTATION, RedictationButtonMacro.class);
    m.put(SAVE, SaveButtonMacro.class);
    m.put(UNFINAL, UnfinalButtonMacro.class);
    m.put(DELETEADDENDUM, RemoveAddendumButtonMacro.class);
    m.put(BACK, BackButtonMacro.class);
    m.put(RECORDOPER, RecordButtonMacro.class);
    m.put(POPUPADDRECORD, PopupAddRecordButtonMacro.class);
    // workflow buttons
    m.put(SAVEANDCREATEORDER, SaveAndCreateOrderButtonMacro.class);
    m.put(SAVEANDSCHEDULE, SaveAndScheduleButtonMacro.class);
    m.put(SAVECONFIRM, SaveConfirmButtonMacro.class);
    m.put(SAVEANDNEWPATIENT, SaveAndNewPatientButtonMacro.class);
    m.put(SAVEANDCREATECLONE, SaveAndCreateCloneButtonMacro.class);
    m.put(SAVEANDCREATENEW, SaveAndCreateNewButtonMacro.class);
    m.put(UPLOAD, UploadButtonMacro.class);
    m.put(PRINT, PrintButtonMacro.class);
    m.put(COPY, CopyButtonMacro.class);
    m.put(SKIP, SkipButtonMacro.class);
    MACROMAP.put(BUTTON, m);
    
    m = new HashMap<>();
    
    m.put(REPORTBUTTONS, ReportButtonsMacro.class);
    MACROMAP.put(COMPLEX, m);
    
    m = new HashMap<>();
    
    m.put(CHAR, CharCounterMacro.class);
    m.put(WORD, WordCounterMacro.class);
    MACROMAP.put(COUNTER, m);
    
    m = new HashMap<>();
    
    m.put(DATETIMEINPUT, DateTimeInputMacro.class);
    m.put(RADIOLOGISTCOMBO, RadiologistInputMacro.class);
    m.put(STATUSINPUT, StatusInputMacro.class);
    m.put(TEXTAREA, TextAreaInputMacro.class);
    m.put(NOTE, NoteInputMacro.class);
    m.put(INDICATOR, IndicatorInputMacro.class);
    m.put(GENERICINPUT, GenericDBInputMacro.class);
    m.put(FOREIGNID, ForeignIDInputMacro.class);
    m.put(POPUPID, PopupIDSelectorInputMacro.class);
    m.put(FILTEREDID, NatLimitedFIDInputMacro.class);
    m.put(FILTEREDEXCEPTID, NatLimitedFIDInputExceptMyselfMacro.class);
    m.put(CHECKBOX, CheckBoxInputMacro.class);
    m.put(ORDERPROCEDURE, OrderProcedureInputMacro.class);
    m.put(GENERATEDINPUT, GeneratedDBInputMacro.class);
    m.put(RESTRICTABLEINPUT, RestrictableInputMacro.class);
    m.put(TYPEAHEAD, TypeAheadInputMacro.class);
    m.put(SELECTINPUT, SelectInputMacro.class);
    MACROMAP.put(INPUT, m);
    
    m = new HashMap<>();
    
    m.put(ADDENDUMINDICATOR, AddendumIndicatorMacro.class);
    m.put(DATETIMELABEL, DateTimeLabelMacro.class);
    m.put(IMAGE, ImageLabelMacro.class);
    m.put(INSTITUTION, InstitutionLabelMacro.class);
    m.put(KEYIMAGESCOUNT, KeyImagesCounterMacro.class);
    m.put(REPORTIMAGES, ReportImagesMacro.class);
    m.put(REPORTSTATUS, ReportStatusMacro.class);
    m.put(TEXT, TextLabelMacro.class);
    m.put(LISTNAME, ListLabelMacro.class);
    m.put(GENERICLABEL, GenericDBLabelMacro.class);
    m.put(GENERICTITLE, GenericTitleMacro.class);
    m.put(HEADER, HeaderLabelMacro.class);
    m.put(CURRENTDT, CurrentDTLabelMacro.class);
    m.put(SYCM, StudyCommentMacro.class);
    m.put(EXPRESSION, ExpressionLabelMacro.class);
    MACROMAP.put(LABEL, m);
    
    m = new HashMap<>();
    
    m.put(SENDREPORTHL7, HL7TestMiscMacro.class);
    m.put(AGGREGATEDECOY, AggregateDecoyMacro.class);
    MACROMAP.put(MISC, m);
    
    m = new HashMap<>();
    
    m.put(LISTURL, ListURLMacro.class);
    m.put(OPENURL, OpenURLMacro.class);
    m.put(QUICKVIEWURL, QuickViewURLMacro.class);
    m.put(REPORTURL, ReportURLMacro.class);
    MACROMAP.put(URL, m);
  }
  
  
  @Override
  public void check() throws IMException {
    // do nothing, is not an aggregation per se
  }

  /** The check of the macros of report layouts only: an error in a layout of another type. */
  protected void checkReportLayout() throws IMException {
    // The check goes by the root part's layout type, so it works however deep the macro is nested.
    if (!"report".equals(getRoot().getLayoutType()))
      throw new IMException(getClass().getSimpleName() + " may be used only in report layouts.");
  }

  /** The property name; an IMException names it, the macro macroName and its ID when it is missing. */
  protected String getRequiredProperty(String name, String macroName) throws IMException {
    // Only a null value counts as missing; an empty string passes. Example message: Required
    // property "src" missing in Foo m1! (the id is left out when getID returns null).
    String value = getProperty(name);
    if (value == null)
      throw new IMException("Required property \"" + name + "\" missing in " + macroName + (getID() == null ? "" : " " + getID()) + "!");
    return value;
  }
  
  @Override
  public abstract void checkProperties() throws IMException;
  
  @Override
  public void checkErrorMessages() throws IMException {
  }

  @Override
  public String generateXML(String inputTabs) {
    // All properties are written back as attributes of a self-closing tag, indented by inputTabs.
    return inputTabs + "<macro"  + props2attribs(properties) + "/>";
  }
  
  /**
   * Parses one macro tag from the start of frag, appends the resulting macro (or a MacroError) to
   * macros and returns the text after the tag. Input that does not start with "<macro" is a
   * RuntimeException, not an IMException.
   */
  public static String getMacro(String frag, List<Macro> macros, LayoutPart parent) throws IMException {
    String rest = "";
    if (frag.startsWith("<macro")) {
      // get properties
      rest = frag.substring(6).trim();
      Properties props = new Properties();
      // Each call consumes one attribute into props and returns the rest; the loop ends at the
      // tag's closing "/>" or ">".
      while (!rest.startsWith("/>") && !rest.startsWith(">")) {
        rest = parent.parseAttribute(rest, props, null);
      }
      // Example: for `<macro type="label" subtype="text"/>tail` the rest is "/>tail", becomes
      // ">tail" here and then "tail" below.
      rest = rest.substring(1); // skip "/" or ">"
      if (rest.startsWith(">")) {
        // skip the ">" left after a "/>" ending
        rest = rest.substring(1);
      }
      Macro m = null;
      // Both keys must be present; a tag lacking either one is kept as a MacroError whose message
      // holds the whole input fragment.
      if (props.containsKey(TYPE) && props.containsKey(SUBTYPE)) {
        m = getMacro(props, parent);
        // The macro is added before it is checked, so an invalid macro still stays in the list,
        // carrying its error in m_serror.
        macros.add(m);
        try {
          // setProperties already ran checkProperties; this runs it again and then check, and the
          // first exception's message is stored.
          m.checkProperties();
          m.check();
        }
        catch (IMException e) {
          m.m_serror = e.getMessage();
        }
      }
      else {
        MacroError e = new MacroError(parent, "Type or SubType definition missing in macro:" + frag);
        e.setProperties(props);
        macros.add(e);
      }
    }
    else {
      throw new RuntimeException("No valid macro found at the beginning of input: " + frag);
    }
    return rest;
  }
  
  /**
   * Maps the tag's type and subtype to a class and builds it. Unknown names give a MacroError,
   * while reflection failures are raised as RuntimeException.
   */
  private static Macro getMacro(Properties props, LayoutPart parent) {
    String type = props.getProperty(TYPE);
    String subtype = props.getProperty(SUBTYPE);

    Macro m = null;
    Class<?> macroclass = null;
    if (MACROMAP.containsKey(type)) {
      Map<String, Class<?>> typemap = MACROMAP.get(type);
      if (typemap.containsKey(subtype)) {
        // we have a valid macro class, instantiate it through its first declared constructor
        macroclass = typemap.get(subtype);
        try {
          Object[] os = { parent };
          // The first declared constructor is called with the parent as its only argument.
          // getDeclaredConstructors returns constructors in no particular order, so each
          // registered class should declare exactly one such constructor. An argument mismatch
          // raises IllegalArgumentException, which is not caught here.
          m = ((Macro)(macroclass.getDeclaredConstructors()[0]).newInstance(os));
          // setProperties stores the attributes and sets m_serror from checkProperties.
          m.setProperties(props);
        }
        catch (InstantiationException e) {
          throw new RuntimeException("Instantiation of class \"" + macroclass.getName() + "\" failed!");
        }
        catch (IllegalAccessException e) {
          throw new RuntimeException("Accessing class \"" + macroclass.getName() + "\" failed!");
        }
        catch (InvocationTargetException e) {
          throw new RuntimeException("Class with name \"" + macroclass.getName() + "\" seems to have a messed up constructor set!");
        }
      }
      else {
        m = new MacroError(parent, "Invalid macro subtype: " + subtype);
        // Assigning the field directly skips setProperties, which would run checkProperties and
        // set m_serror to null on success.
        m.properties = props;
      }
    }
    else {
      // For an unknown type the props are assigned directly as well, so the tag is written back
      // whole.
      m = new MacroError(parent, "Invalid macro type: " + type);
      m.properties = props;
    }
    return m;
  }
  
  @Override
  public void parseXML(String frag, BufferedReader xmlr) throws IMException {
    // macros are parsed through getMacro, so this method is not meant to be called
    throw new RuntimeException("Macros parse their XML part through getMacro method!");
  }

  @Override
  protected boolean isVisible(String mode, LayoutDataSource lds) {
    // Macros are visible in every mode and for any data source.
    return true;
  }

  @Override
  public String getPropertiesForm(String indent, IMSession session) {
    // Macros have no properties form; calling this always throws.
    throw new RuntimeException("getPropertiesForm is unimplemented for macros...");
  }

  /**
   * Replaces the property set with props itself, not a copy, then revalidates: m_serror becomes
   * null when checkProperties passes and its message when it fails. getMacro and clone both set
   * properties through here.
   */
  public void setProperties(Properties props) {
    properties = props;
    try {
      checkProperties();
      m_serror = null;
    }
    catch (IMException e) {
      m_serror = e.getMessage();
    }
  }
  
  @Override
  public List<LayoutPart> getChildren() {
    // macros are at the bottom of the part hierarchy, they have no children...
    return new ArrayList<LayoutPart>();
  }
  
  @Override
  public LayoutPart getDescendant(String id, LayoutPart requestor) {
    // A macro never returns itself to itself as the requestor. id must not be null, and a macro
    // without an "id" property never matches.
    if (!equals(requestor)) {
      if (id.equals(getProperty("id"))) {
        return this;
      }
    }
    return null;
  }

  @Override
  public void addChild(String tag, String afterID, IMRequest request)
      throws IMException {
    // Macros are leaves, so this method and the other three child-editing methods below always
    // throw.
    throw new RuntimeException("This method has no meaning for Macros!!!");
  }

  @Override
  public void removeChild(String id) throws IMException {
    throw new RuntimeException("This method has no meaning for Macros!!!");
  }

  @Override
  public void fwdChild(String id) throws IMException {
    throw new RuntimeException("This method has no meaning for Macros!!!");
  }

  @Override
  public void bckChild(String id) throws IMException {
    throw new RuntimeException("This method has no meaning for Macros!!!");
  }

  /**
   * Tells whether this macro is "tight". Macros supporting the <code>"tight"</code>
   * property override this method.
   * @return <code>true</code> if the macro is set to "tight", <code>false</code> otherwise.
   */
  public boolean isTight() {
    return false;
  }
  
  /**
   * Returns false by default; subclasses can override it.
   */
  public boolean dontHideMe() {
    return false;
  }
  
  @Override
  public LayoutPart clone(LayoutPart parent) throws IllegalArgumentException,
      InstantiationException, IllegalAccessException,
      InvocationTargetException {
    Object[] os = { parent };
    // Builds the copy through the same first-declared-constructor call that getMacro uses;
    // reflection failures propagate as the declared checked exceptions.
    Macro lp = ((Macro)(getClass().getDeclaredConstructors()[0]).newInstance(os));
    Properties newprops = new Properties();
    // The copy gets its own Properties holding the same entries, so later changes to either
    // macro's property set do not reach the other.
    newprops.putAll(properties);
    // Revalidates the copy, so its m_serror comes from checkProperties and is not copied from this
    // macro.
    lp.setProperties(newprops);
    return lp;
  }
  
  public final String getMacroHtml(String indent, String mode, LayoutDataSource ds, String trStyle) {
    // a dummy data source gets this macro's properties before rendering
    if (ds instanceof DummyLayoutDataSource) {
      ((DummyLayoutDataSource)ds).setMacroProps(properties);
    }
    // Rendering itself is delegated to getHtml with the same arguments.
    return getHtml(indent, mode, ds, trStyle);
  }
}
