/*
 * Checks an order record and fills in some of its fields before it is saved. preValidate derives
 * or copies order fields from patient, procedure and insurer rows, and most of that work depends
 * on which column started the current refresh. validate adds warnings and errors to the inherited
 * m_warnings and m_errors lists, and asks for named rights through needRights. To spot changes of
 * schedule and status, validate compares current values (getValue) with stored ones (getDBValue).
 * It also queries other stored orders with filtered iterators to find overlaps for the same
 * patient or device. Both methods parse 0ZST into an int and fall back to -80 when it cannot be
 * parsed.
 */
package mellevex.layout.validator;

import mellevex.scheduler.SchedulerInterface;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;

/**
 * Keeps no fields of its own, so every call reads all it needs from the current record and its
 * child tables through the inherited accessors.
 */
public class Community_schOrderValidator extends DBValidator {

    /**
     * Runs the mandatory, age, laterality and price derivations on every call. The copy steps run
     * only when getRefreshType() is "fieldChange" and the refreshing column matches one of the
     * trigger columns.
     */
    protected void preValidate() {

        // A blocked order (0ZBL "yes") skips both mandatory marks; any other value, including
        // empty, marks 0ZPI and 0ZRI.
        if (!"yes".equals(getValue("0ZBL"))) {
            setMandatoryError("0ZPI"); // patient ID
            setMandatoryError("0ZRI");
        }

        String statusStr = getValue("0ZST");
        // Catching Throwable covers a null or non-numeric 0ZST: "-30" gives -30, while "" or null
        // leaves the default -80.
        int orderStatus = -80;
        try { orderStatus = Integer.parseInt(statusStr); }
        catch (Throwable e) {}

        RecordIterator allPInfos = getIterator( m_schPatientTable);
        while (allPInfos.next()) {                            

            String birthDateStr = allPInfos.getValue( "0BDT");
            // Empty and "_" birth dates are skipped. Any exception from date parsing or
            // getOrderCalendar is swallowed and leaves 0ZMN as it was.
            if (!"".equals( birthDateStr) && !"_".equals(birthDateStr)) {

                try {
                    GregorianCalendar gc = getCalendarFromDate( birthDateStr);
                    // The birth date plus 18 years is the 18th birthday. For a patient born 20
                    // years before the order calendar, that birthday falls 2 years before it, so
                    // 0ZMN becomes "no". With several patient rows, the last one that parses sets
                    // the value.
                    gc.add( Calendar.YEAR, 18);
                    
                    GregorianCalendar orderTime = getOrderCalendar( orderStatus);
                    if (gc.before( orderTime)) {
                        setValue("0ZMN", "no");
                    }
                    else {
                        setValue("0ZMN", "yes");
                    }                    
                }
                catch ( Exception e) {    }
            }
        }

        //check Laterality
        RecordIterator allOrderProcedures = getIterator( m_schProcedureTable);
        while (allOrderProcedures.next()) {                            
            // Each procedure whose 0HLA is "Unilateral" marks 0ZLA as mandatory, so several such
            // procedures repeat the same mark.
            if ("Unilateral".equals( allOrderProcedures.getValue( "0HLA"))) {
                setMandatoryError("0ZLA");
            }
        }

        String refreshing_colid = getRefreshingColid();
        if("fieldChange".equals(getRefreshType())) {

            // Only a change of 0ZRI copies 0HCO into 0ZAM. Each procedure overwrites it in turn,
            // so with several procedures the last non-null 0HCO is kept.
            if ("0ZRI".equals( refreshing_colid)) {

                RecordIterator allOrderProcedures2 = getIterator( m_schProcedureTable);
                while (allOrderProcedures2.next()) {                            

                    String contrastValueString = allOrderProcedures2.getValue("0HCO");
                    if(contrastValueString != null)
                        setValue("0ZAM",contrastValueString);
                }
            }

            //calculates out-of-pocket balance
            if ("0ZRI".equals( refreshing_colid) ||
                "0QPE".equals( refreshing_colid)) {

                // The balance is 0ZAM minus every order insurer's 0QPE, floored at zero. Example:
                // 0ZAM "500" with insurers "100" and "450" gives -50, and 0ZBA is set to "0". A
                // non-numeric 0QPE is skipped. A non-numeric 0ZAM makes the outer catch skip
                // setValue, so 0ZBA keeps its old value.
                String orderPriceStr = getValue("0ZAM");
                if(orderPriceStr != null) {
                    try {
                        int orderPrice = Integer.parseInt(orderPriceStr);
                        
                        RecordIterator allOrderInsurers = getIterator( m_schOrderInsurerTable);
                        while (allOrderInsurers.next()) {                            
                            String patPayStr = allOrderInsurers.getValue( "0QPE");
                            if (patPayStr != null) {
                                try { orderPrice = orderPrice - Integer.parseInt(patPayStr); }
                                catch (Throwable e) {}
                            }
                        }
                        // The floor stops a negative balance when the insurer payments together
                        // exceed the order price.
                        if (orderPrice < 0) orderPrice = 0;

                        setValue("0ZBA",""+orderPrice);

                    } catch(Throwable e) {}
                }
            }

            // Each pair joins a patient-insurer column (left) with the order-insurer column
            // (right) that copyValues handles for it.
            String[][] fromPatient = { {"0BPO", "0QPO"},
                                       {"0BED", "0QED"},
                                       {"0BTD", "0QTD"},
                                       {"0BGR", "0QGR"},
                                       {"0BAN", "0QAN"},
                                       {"0BAS", "0QAS"},
                                       {"0BAB", "0QAB"},
                                       {"0BAR", "0QAR"},
                                       {"0BAE", "0QAE"},
                                       {"0BA2", "0QA2"},
                                       {"0BCI", "0QCI"},
                                       {"0BST", "0QST"},
                                       {"0BZI", "0QZI"},
                                       {"0BPH", "0QPH"}, };

            // Stays null unless one of the two triggers below matches, so the copy loop is skipped
            // for every other column.
            RecordIterator addedRecords = null;
            boolean doCopy = false;

            // A change of 0QPI copies only into the rows returned by getRefreshingRecords. Setting
            // 0ZCS to "-30" (next branch) copies into every order-insurer row instead.
            if( "0QPI".equals( refreshing_colid)) {

                doCopy = true;
                addedRecords = getRefreshingRecords();
            }
            else if ( "0ZCS".equals( refreshing_colid) &&
                      "-30".equals( getValue("0ZCS"))) {    // copy patient insurer data into all order insurers

                doCopy = true;

                // all orderInsurer elements have to be copied 
                addedRecords = getIterator( m_schOrderInsurerTable);
            }

            // The null and isEmpty checks skip the loop when nothing was added or the order has no
            // insurer rows.
            if ( doCopy &&
                 addedRecords != null &&
                 !addedRecords.isEmpty()) {                               

                while (addedRecords.next()) {

                    // Order-insurer rows without 0QPI are skipped. For the others, every patient's
                    // insurer rows are scanned, and copyValues runs once for each row whose 0BID
                    // equals that 0QPI.
                    String insId = addedRecords.getValue("0QPI");

                    if ( insId == null)
                        continue;

                    RecordIterator allOrderPInfos = getIterator( m_schPatientTable);
                    while (allOrderPInfos.next()) {
                        RecordIterator allPatientInsurers = allOrderPInfos.getIterator( m_schPatientInsurerTable);
                        while (allPatientInsurers.next()) {

                            if ( !insId.equals(allPatientInsurers.getValue("0BID")))
                                continue;

                            copyValues( fromPatient, allPatientInsurers, addedRecords);
                        }
                    }
                }
            }                            

            // Because && binds tighter than ||, this runs when 0ZPI changed, or when 0ZCS changed
            // and now equals "-30".
            if( "0ZPI".equals( refreshing_colid) ||
                "0ZCS".equals( refreshing_colid) && "-30".equals( getValue("0ZCS"))) {         

                // Each pair joins a patient-row column (left) with an order column (right), and
                // copyValues handles them with a null third argument.
                String[][] fieldMapping2 = new String[][] { {"0PAC", "0ZPA"},
                                                           {"0MET", "0ZME"},
                                                           {"0HOC", "0ZHC"},
                                                           {"0HOB", "0ZHB"},
                                                           {"0WWM", "0ZWM"},
                                                           {"0PSU", "0ZPS"},
                                                           {"0CLA", "0ZCL"},
                                                           {"0DIA", "0ZDI"},
                                                           {"0MMY", "0ZMM"},
                                                           {"0PIV", "0ZPV"},
                                                           {"0PGL", "0ZGL"},
                                                           {"0PAH", "0ZAH"},
                                                           {"0PKP", "0ZKP"},
                                                           {"0PIP", "0ZIP"},
                                                           {"0PTB", "0ZTB"},
                                                           {"0PGB", "0ZGB"},
                                                           {"0PIE", "0ZII"},
                };

                // copyValues runs once per patient row, so with several patients each later row is
                // handled after the earlier ones.
                RecordIterator allFromIterator = getIterator( m_schPatientTable);
                while (allFromIterator.next()) {                            
                    copyValues( fieldMapping2, allFromIterator, null);
                }
            }
        }
    }

    /**
     * Collects messages rather than stopping at the first problem, so one call can add many
     * warnings and errors. Rights checks go through needRights, each with its own message.
     */
    public void validate() {

        // A blocked order skips the uniqueness, referrer and laterality checks, and it changes how
        // the device conflict search reads other orders.
        boolean isBlocked = ( "yes".equals( getValue("0ZBL")));

        String statusStr = getValue("0ZST");
        // The stored status lets transitions be detected: for example, stored -30 with current -80
        // counts as unscheduling an order that was already checked in.
        String dbStatusStr = getDBValue("0ZST");
        // Each status defaults to -80 when its value is missing or not numeric.
        int orderStatus = -80, dbOrderStatus = -80;
        try { orderStatus = Integer.parseInt(statusStr); }
        catch (Throwable e) {}
        try { dbOrderStatus = Integer.parseInt(dbStatusStr); }
        catch (Throwable e) {}

        if ( !isBlocked) {
            // 0ZAN is checked for uniqueness under the "orderPage" key.
            shouldBeUnique( "0ZAN", "orderPage");

            //controls the referring physicians of the order
            RecordIterator conRef = getIterator( m_schOrderReferrerTable);
            // No referrer rows gives one warning; otherwise there is one warning for each referrer
            // row with an empty 0YRI.
            if ( conRef.isEmpty())
                m_warnings.add("An order should have at least one referring physician defined.");
            else {

                while( conRef.next()) {
                    if( "".equals(conRef.getValue("0YRI"))) {
                        m_warnings.add("A referring physician should be selected.");
                    }
                }
            }
        }

        // This is nested over order insurers, patients, patient insurers and insurers. An order
        // insurer with an empty 0QCN is warned about when its insurer (the patient insurer whose
        // 0BID is its 0QPI) needs pre-certification.
        RecordIterator allOrderInsurers = getIterator( m_schOrderInsurerTable);

        // For each order Insurer 
        while( allOrderInsurers.next()) {

            // For each patient of the order
            RecordIterator allPatient = getIterator(m_schPatientTable);
            while( allPatient.next()) {

                // For each Patient's insurer
                RecordIterator allPInsurances = allPatient.getIterator( m_schPatientInsurerTable);
                while (allPInsurances.next()) {

                    // The order insurer's 0QPI is compared with each patient insurer's 0BID, and a
                    // null 0QPI skips every row.
                    String insId = allOrderInsurers.getValue("0QPI");
                    if (insId == null || !insId.equals(allPInsurances.getValue("0BID")))
                        continue;

                    // For each insurer
                    RecordIterator allInsurances = allPInsurances.getIterator( m_schInsurerTable);
                    // The warning is added once for each qualifying insurer row under each
                    // matching patient insurer. If several patients carry the same insurer, its
                    // name can appear more than once.
                    while( allInsurances.next()) {

                        if ( "yes".equals( allInsurances.getValue( "0IPR")) &&
                             "".equals( allOrderInsurers.getValue("0QCN"))) {

                            String IName = allInsurances.getValue("0INA");
                            m_warnings.add("Insurance Company "+IName+" requires a pre-certification number.");
                        }
                    }
                }
            }
        }

        // A missing order insurer is an error rather than a warning, and it is checked whether or
        // not the order is blocked.
        if (getIterator(m_schOrderInsurerTable).isEmpty()) {

            m_errors.add("An order should have at least one insurance provider defined.");
        }

        //Controls if there is an attachment in case of patient is pregnant
        if( "yes".equals(getValue("0ZPR"))) {            
            // When 0ZPR is "yes", shouldHaveAttachment is asked for a "Waiver Form" attachment on
            // the order, with "Patient is pregnant" as the reason.
            shouldHaveAttachment("Patient is pregnant","order",
                                 "Waiver Form");
        }

        //checks, if a contrast agent is used
        boolean isUsedContrastAgent = false;
        // Any 0ZA1 other than empty or "---" counts as using a contrast agent, which turns on the
        // kidney, asthma and Glucophage warnings below.
        String contrastAgent = getValue("0ZA1");
        if(!"".equals(contrastAgent) &&
           !"---".equals(contrastAgent))
            isUsedContrastAgent = true;

        //control if there is some spec. data, if patient's sex is not female
        RecordIterator allPatients = getIterator(m_schPatientTable);
        while (allPatients.next()) {

            // Any 0SEX other than "F", including empty, triggers these checks. They read
            // order-level fields, so the same warnings repeat for each such patient.
            if (!"F".equals( allPatients.getValue("0SEX"))) {

                String condPreg = "Patient is not female and pregnancy is indicated.";
                if("yes".equals(getValue("0ZPR")))
                    m_warnings.add(condPreg);

                condPreg = "Patient is not female and last menstrual period is indicated.";
                if(!"".equals(getValue("0ZLM")))
                    m_warnings.add(condPreg);
            }

            // Procedures are walked inside the patient loop, so each procedure-based warning is
            // added once per patient and procedure pair. Most checks read order fields, and only
            // 0AL9, 0AL0 and 0BDT come from the patient row.
            RecordIterator allProcedures = getIterator(m_schProcedureTable);
            while (allProcedures.next()) {        
                String hTyp = allProcedures.getValue("0HTY");
                // The kidney warning does not depend on the procedure type; it repeats for every
                // procedure while a contrast agent is used.
                if(isUsedContrastAgent) {

                    String contMetc = "Contrast agent is used and patient has Kidney problems.";                    
                    if("yes".equals(getValue("0ZKP")))
                        m_warnings.add(contMetc);
                }

                // MR checks read the order fields that preValidate copies from the patient row.
                // The asthma warning also needs a contrast agent.
                if("MR".equals(hTyp)) {
                                        
                    String mrMetC = "An MR procedure is scheduled, and patient ";
                                        
                    //personalPacemaker
                    if("yes".equals(getValue("0ZPA")))
                        m_warnings.add(mrMetC+"has a pacemaker.");

                    //metalImplants
                    if("yes".equals(getValue("0ZME")))
                        m_warnings.add(mrMetC+"has metal implants.");

                    //worksWithMetal
                    if("yes".equals(getValue("0ZWM")))
                        m_warnings.add(mrMetC+"works with metal.");

                    //historyOfCancer
                    if("yes".equals(getValue("0ZHC")))
                        m_warnings.add(mrMetC+"has history of cancer.");

                    //historyOfBrainTumor
                    if("yes".equals(getValue("0ZHB")))
                        m_warnings.add(mrMetC+"has history of brain tumor.");

                    //surgeries
                    if("yes".equals(getValue("0ZPS")))
                        m_warnings.add(mrMetC+"has surgeries.");

                    //surgeryOfBrain
                    if("yes".equals(allPatients.getValue("0AL9")))
                        m_warnings.add(mrMetC+"has brain surgery.");

                    //surgeryOfVascularSys
                    if("yes".equals(allPatients.getValue("0AL0")))
                        m_warnings.add(mrMetC+"has vascular surgery.");                                                

                    //AsthmaHayFever
                    if(isUsedContrastAgent) {
                        if("yes".equals(getValue("0ZAH")))
                            m_warnings.add(mrMetC+"has Asthma/Hay fever and contrast agent is used.");
                    }
                }
                else if("CT".equals(hTyp)) {
                                        
                    // CT checks follow the same pattern; Glucophage is warned about only when a
                    // contrast agent is used.
                    String ctMetC = "A CT procedure is scheduled, and patient ";
                    
                    //IsDiabetic
                    if("yes".equals(getValue("0ZDI")))
                        m_warnings.add(ctMetC+"is diabetic.");

                    //IsMultipleMyeloma
                    if("yes".equals(getValue("0ZMM")))
                        m_warnings.add(ctMetC+"has multiple myeloma.");

                    //IsPreventIVContrast
                    if("yes".equals(getValue("0ZPV")))
                        m_warnings.add(ctMetC+"had a problem with I.V. contrast dye prevention.");

                    //glucophage
                    if(isUsedContrastAgent) {
                        if("yes".equals(getValue("0ZGL")))
                            m_warnings.add(ctMetC+"takes Glucophage, please do not take the medicine for "+
                                           "48 hours after the exam is completed.");
                    }

                    //BloodWork
                    if("yes".equals(getValue("0ZBW"))) {
                        
                        // Unlike preValidate, only an empty birth date is skipped here, and any
                        // parse or calendar exception is swallowed.
                        String birthDateStr = allPatients.getValue( "0BDT");
                        if ( !"".equals( birthDateStr)) {                            
                            
                            try {
                                GregorianCalendar gc = getCalendarFromDate( birthDateStr);
                                // Birth date plus 50 years before the order calendar means the
                                // patient is over 50. Born 55 years before, the 50th birthday is 5
                                // years earlier, so the warning is added.
                                gc.add( Calendar.YEAR, 50);
                                
                                GregorianCalendar orderTime = getOrderCalendar( orderStatus);
                                if (gc.before( orderTime)) {
                                    m_warnings.add(ctMetC+"has blood work "+
                                                   "been completed and over 50 years old.");
                                }
                            }
                            catch ( Exception e) {    }
                        }
                    }                                        
                }                

                // The message is passed with each qualifying relation row, for a check against
                // other orders of the same patient.
                String misrad = "Order may not be paid if it's a result of the same existing condition.";
                
                // Read once per procedure; an empty 0ZSS turns off every relation check below.
                String schSt = getValue("0ZSS");
                RecordIterator interRel = allProcedures.getIterator( m_schProcedureInterRelationTable);
                while (interRel.next()) {
                    String interAcNu = interRel.getValue( "0RPC");
                    String intType = interRel.getValue( "0RTY");
                    String interProc = interRel.getValue( "0RU1");
                    
                    // Only "NotPaidInCaseOf" rows with non-empty 0RU1 and 0RPC are passed on,
                    // together with the patient id, the start and the two column names 0ZAN and
                    // 0ZSS.
                    if ( !"".equals(interProc) && !"".equals( interAcNu) &&
                         !"".equals(schSt) && "NotPaidInCaseOf".equals(intType)) {
                                            
                        shouldNotBeRelatedProcedures( getValue("0ZPI"), interAcNu,
                                                      interProc, schSt,
                                                      misrad, new String[] { "0ZAN", "0ZSS"});
                    }
                }
            }
        }

        if ( !isBlocked) {

            //controls, if the laterality is filled out for unilateral procedures only
            RecordIterator allLoopProc = getIterator(m_schProcedureTable);
            // Each procedure is checked on its own against the single order field 0ZLA. A mix of
            // unilateral and other procedures can therefore produce both the warning and the
            // error.
            while (allLoopProc.next()) {                
                if(!"Unilateral".equals(allLoopProc.getValue("0HLA"))) {
                    // null, "" and "-" all count as no laterality, here and in the unilateral
                    // branch.
                    String pLat = getValue("0ZLA");
                    if(pLat != null &&
                       !"".equals(pLat) &&
                       !"-".equals(pLat)) {
                        m_warnings.add("Laterality is indicated for a non-unilateral procedure.");
                    }
                }
                else {
                    String pLat = getValue("0ZLA");
                    if(pLat == null ||
                       "".equals(pLat) ||
                       "-".equals(pLat)) {
                        // A unilateral procedure without laterality is an error, while laterality
                        // on any other procedure is only a warning.
                        m_errors.add("Laterality is not indicated for an unilateral procedure.");
                    }
                }
            }
        }

        // Statuses -30 and above apply; -35 and -40 do not.
        if (orderStatus >= -30) {        
            RecordIterator allPInfos = getIterator( m_schPatientTable);
            while (allPInfos.next()) {                            
                String birthDateStr = allPInfos.getValue( "0BDT");
                String patientSex = allPInfos.getValue( "0SEX");
                if (!"".equals( birthDateStr)) {
                    try {
                        GregorianCalendar gc = getCalendarFromDate( birthDateStr);
                        // Birth date plus 12 years before the order calendar, for a female
                        // patient, makes 0ZPR and 0ZLM required. A 10-year-old is not affected.
                        gc.add( Calendar.YEAR, 12);
                        
                        GregorianCalendar orderTime = getOrderCalendar( orderStatus);
                        if (gc.before( orderTime) &&
                            "F".equals( patientSex)) {
                            
                            //2 required fields
                            String[] strRequired = new String[] { "0ZPR",
                                                                  "0ZLM", };
                            shouldBeFilled( strRequired);
                        }
                    }
                    catch ( Exception e) {    }
                }
            }
        }

        //control, if field NoRefusal is required
        if(orderStatus == -35) {
            
            // Only status -35 makes 0ZRF required.
            String[] strRequired = new String[] { "0ZRF", };
            shouldBeFilled( strRequired);
        }

        //If order sch. time is in the past, it should be 'Checked In' only
        if (orderStatus == -40) {
            // Empty and "_" start values are skipped before parsing.
            String newSchSt = getValue("0ZSS");
            if (!"".equals(newSchSt) && !"_".equals(newSchSt)) {                                
                GregorianCalendar sst = getCalendarFromDate(newSchSt);
                // The 12-hour allowance means a start 11 hours ago does not trigger. A start 13
                // hours ago becomes 1 hour ago after the shift, which is before now, so the rights
                // check and the warning follow.
                sst.add(Calendar.HOUR, 12);
                if(sst.before(new GregorianCalendar())) {                    
                    needRights("A","You have no right to schedule an order for the past.");
                    m_warnings.add("This Order is scheduled for the past and its Status is Scheduled.");
                }
            }        
        }

        String dbSchSt = getDBValue("0ZSS");
        String dbSchEnd = getDBValue("0ZSE");
        String schSt = getValue("0ZSS");
        String schEnd = getValue("0ZSE");
        // Any difference from the stored start or end counts as a (re)schedule and needs right
        // "As", whatever the status.
        if(!dbSchSt.equals(schSt) || !dbSchEnd.equals(schEnd)) {

            needRights("As","You have no right to schedule/reschedule an order.");
        }

        // Going from a stored status of -40 or more to -80 also needs "As".
        if (dbOrderStatus >= -40 && orderStatus == -80) {

            needRights("As","You have no right to unschedule an order.");
        }

        // The reschedule warning needs both stored times to be non-empty, so a first scheduling of
        // an unscheduled order does not produce it.
        if(!("".equals(dbSchSt)) && !("".equals(dbSchEnd))) {
            if ((!dbSchSt.equals(schSt) || !dbSchEnd.equals(schEnd)) && orderStatus >= -30) {
                m_warnings.add("An Order with Checked In or greater Status is to be rescheduled.");
            }
        }

        // This warning can come together with the unschedule rights check above, since stored -30
        // is also at least -40.
        if (dbOrderStatus >= -30 && orderStatus == -80) {
            m_warnings.add("An Order with Checked In or greater Status is to be unscheduled.");
        }

        // The overlap checks cover -40, -30 and higher statuses but not -35; an order at -80 is
        // never checked.
        if ( orderStatus >= -40 && orderStatus != -35) {

            String warnBefore = "This patient is scheduled to another exam at the same time.";

            String inhoudPatId = getValue("0ZPI");

            // interval bounds are shifted by one so that orders which only touch do not overlap
            String orderId = getValue("0ZID");
            String orderSchedDate = getValue("0ZSS");
            String orderSchEnd = getValue("0ZSE");
            // The shift is one unit of SchedulerInterface.addToDateTime in each direction.
            String schSt2 = SchedulerInterface.addToDateTime( orderSchedDate, 1);
            String schEnd2 = SchedulerInterface.addToDateTime( orderSchEnd, -1);

            // An empty 0ZPI skips the patient check, but the device check below still runs.
            if (!"".equals(inhoudPatId)) {

                //controls, if there is another order for this patient in this time               

                Properties filters = new Properties();
                // At query time the filters hold this order's start with the shifted end for 0ZSS,
                // the same 0ZPI, "!"+orderId for 0ZID and "-40;-30:" for 0ZST, the last value set
                // for that key.
                filters.setProperty("0ZSS","("+orderSchedDate+"-"+schEnd2+")()()"); 
                filters.setProperty("0ZPI",inhoudPatId); 

                String nostat = "-40:";                
                filters.setProperty("0ZST",nostat);  

                filters.setProperty("0ZID", "!"+orderId); 
                filters.setProperty("0ZST","-40;-30:"); 

                // The first query looks for other orders starting within this order's span. Only
                // if it finds none does the second query reuse the filters to look for orders
                // starting at or before this start and ending after the shifted start. A hit in
                // either one adds a single warning.
                if(getDBIterator( new String[]{"0ZAN"}, filters).isEmpty())
                {

                    filters.setProperty("0ZSS","(-"+orderSchedDate+")()()");
                    filters.setProperty("0ZSE","("+schSt2+"-)()()");

                    if(!getDBIterator( new String[]{"0ZAN"}, filters).isEmpty()) {
                        m_warnings.add(warnBefore);
                    }
                }
                else { m_warnings.add(warnBefore); }
            }

            // controls, if the devices of this order are blocked or booked by other orders at the same time
            MTDBIterator conn;
            
            RecordIterator allProc = getIterator(m_schDeviceProcedureTable);

            while ( allProc.next()) {

                // Device rows without 0EDI are skipped; each other row gets its own queries and at
                // most one message.
                String deviceId = allProc.getValue("0EDI");
                if( deviceId != null) {

                    // the conflicts found for this device
                    boolean deviceAlreadyBlockedWithThisOrder = false;
                    // The three flags record, per device, the kind of conflict found, and they
                    // decide which single message is chosen below.
                    boolean orderCurrentDeviceAlreadyBlocked = false;
                    boolean otherOrderCurrentDeviceAlreadyBlocked = false;

                    Properties filters = new Properties();
                    filters.setProperty("0ZSS","("+orderSchedDate+"-"+schEnd2+")()()"); 
                    filters.setProperty("0EDI",deviceId); 
                    filters.setProperty("0ZID", "!"+orderId); 
                    filters.setProperty("0ZST","-40;-30:"); 
                 
                    // A blocked order stops at the first overlapping order that is not blocked.
                    // For an ordinary order, a blocked overlap stops the search, while an ordinary
                    // overlap only sets the double-booking flag and the scan goes on, in case a
                    // block follows.
                    conn = getMTDBIterator( new String[]{"0ZBL"}, filters);
                    while ( conn.next()) {
                    
                        if ( isBlocked) {
                            if ( !"yes".equals( conn.getValue("0ZBL"))) {
                            
                                orderCurrentDeviceAlreadyBlocked = true;
                                break;
                            }
                        }
                        else {

                            if ( "yes".equals( conn.getValue("0ZBL"))) {

                                deviceAlreadyBlockedWithThisOrder = true;
                                break;
                            }
                            else otherOrderCurrentDeviceAlreadyBlocked = true;
                        }
                    }

                    // The second query, for orders that started earlier, runs only when no
                    // stopping conflict was found. It reuses the same filters with 0ZSS and 0ZSE
                    // replaced.
                    if ( !(deviceAlreadyBlockedWithThisOrder || orderCurrentDeviceAlreadyBlocked)) {

                        filters.setProperty("0ZSS","(-"+orderSchedDate+")()()");
                        filters.setProperty("0ZSE","("+schSt2+"-)()()");

                        conn = getMTDBIterator( new String[]{"0ZBL"}, filters);
                        while ( conn.next()) {
                        
                            if ( isBlocked) {
                                if ( !"yes".equals( conn.getValue("0ZBL"))) {
                            
                                    orderCurrentDeviceAlreadyBlocked = true;
                                    break;
                                }
                            }
                            else {

                                if ( "yes".equals( conn.getValue("0ZBL"))) {

                                    deviceAlreadyBlockedWithThisOrder = true;
                                    break;
                                }
                                else otherOrderCurrentDeviceAlreadyBlocked = true;
                            }
                        }
                    }

                    // The checks go in order: a block that overlaps orders, then a device that is
                    // blocked, then a double booking. Only the double booking asks for right "Ab".
                    if ( orderCurrentDeviceAlreadyBlocked) {
                        m_warnings.add("There are some Orders at the time of this Block.");
                    }
                    else if ( deviceAlreadyBlockedWithThisOrder) {
                        m_warnings.add("This device is Blocked at the time of this Order.");
                    }
                    else if ( otherOrderCurrentDeviceAlreadyBlocked) {
                    
                        needRights("Ab","You have no right to double-book orders.");
                        m_warnings.add("There is another Order scheduled on the same device at the same time.");
                    }
                }
            }
        }
    }
}
