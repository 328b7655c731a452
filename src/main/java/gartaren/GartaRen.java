/*
 * Implements a loan calculator MIDlet: the constructor builds the text fields and commands, and
 * startApp places them on the main form and creates the shared alert. On Calculate, validate
 * checks the inputs, stores any error text in the alert and picks the mode. showInput then either
 * derives the monthly instalment from the loan amount or the loan amount from the instalment, and
 * writes the results back into the form. Commands are matched by their localized labels, and the
 * About and Instructions forms are built on first use and share the Back command.
 */
package gartaren;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class GartaRen extends MIDlet implements CommandListener{
    /**
     * May be null on some devices; localize then looks up keys ending in "-null" and falls back to
     * the built-in defaults.
     */
    private String locale = System.getProperty("microedition.locale");
    
    /**
     * Set by validate before every showInput: 1 computes the instalment from the amount, 2
     * computes the amount from the instalment.
     */
    private short calMode;
    private Form form, aboutForm, helpForm;    
    private Display display;           
    /**
     * Created in startApp and reused for both validation messages and the too-large warning, so
     * validate and showInput need startApp to have run first.
     */
    private Alert modalAlert;
    private TextField amount, rate, time, instalment;
    private Command ok, exit, back, about, help;
    private StringItem total, aboutInfo, helpInfo;
    
    private static boolean DEBUG = false;
    private static final String D = "[GartaRen]:";

    public GartaRen() {
    	if (DEBUG) System.out.println(D + "locale: " + locale);
        initUI();        
    }
    
    public void initUI() {        
        // The 13-character limit on amount and instalment matches the 9999999999.99 display
        // ceiling used in showInput.
        amount = new TextField(localize("lamount", "Loan amount:") , "" , 13, TextField.DECIMAL);
        time = new TextField(localize("ltime", "Loan period (months):"), "12" , 6 ,TextField.NUMERIC);
        rate = new TextField(localize("lrate", "Annual interest rate(%):"), "" , 5 ,TextField.DECIMAL);
        instalment = new TextField(localize("linstalment", "Montly instalment"), "" , 13 , TextField.DECIMAL);
        total = new StringItem(localize("ltotal", "Total sum"), "");
        ok = new Command(localize("calculate", "Calculate"), Command.OK, 2);
        about = new Command(localize("about", "About"), Command.HELP, 1);
        help = new Command(localize("help", "Instructions"), Command.HELP, 2);
        exit = new Command(localize("exit", "Exit"), Command.EXIT ,2);
        back = new Command(localize("back", "Back"), Command.BACK, 2);
    }
        	
    public void startApp(){        
        display = Display.getDisplay(this);                                  
        if (form != null) {
        	// Resumed after pauseApp: the form already owns the items and the display keeps its screen
        	return;
        }
        form = new Form(localize("title", "Loan Calculator")); 
        form.append(amount);
        form.append(time);
        form.append(rate);
        form.append(instalment);
        form.append(total);                          
        form.addCommand(ok);
        form.addCommand(help);
        form.addCommand(about);    	
        form.addCommand(exit);    	                             
        
        form.setCommandListener(this);             
        modalAlert = new Alert(localize("error", "Error"), "", null, AlertType.INFO);
        display.setCurrent(form);
    }
    
    public void pauseApp(){
    	
    }
    
    public void destroyApp(boolean unconditional){
        notifyDestroyed();
    }
           
    public void showInput() {
    	boolean errorflag = false;
    	String errorMsg = "";
    	int n = Integer.parseInt(time.getString());
        double r = Double.parseDouble(rate.getString());
        // Monthly growth factor, 1 plus one twelfth of the annual percentage; for example, 12%
        // gives q = 1.01.
        double q = 1 + ((1.0/12) * r / 100);
        
        if (calMode == 1) {
        	// Normal calculation mode, calculating monthly instalment
        	double K = Double.parseDouble(amount.getString());
        	// The annuity payment is A = K·qⁿ·(1−q)/(1−qⁿ); for K=12000, q=1.01, n=12:
        	// qⁿ≈1.126825, Ae≈13521.9, Af≈0.078849, A≈1066.19, T=12794.28.
        	double Ae = K * LompsaFunctions.pow(q,n); 
	    	double Af = (1 - q) / (1 - LompsaFunctions.pow(q,n)); // Kerroin taisluvulla
	    	double A = Ae * Af;
	    	
	    	// Rounds half-up to cents for positive values: 1066.1854+0.005 gives 106619.04 after
	    	// ×100, which truncates to 106619, giving 1066.19.
	    	A = (long) ((A + 0.005) * 100) / 100.0;
	    	double T = A * n;
	    	T = (long) ((T + 0.005) * 100) / 100.0;
	    	
	    	// 9999999999.99 is the largest two-decimal value that fits in 13 characters.
	    	if (A > 9999999999.99) {
	    		// Amount too big to display
	    		errorflag = true;
	    		errorMsg = localize("msg005", "Too big numbers to display!");	    		
	    	} else {
	    		instalment.setString(LompsaFunctions.formatDouble(A));
	    		total.setText(LompsaFunctions.formatDouble(T));
	    	}	    
        } else {
        	// Secondary calculation mode, calculating loan amount
        	double A = Double.parseDouble(instalment.getString());
        	double pqn = LompsaFunctions.pow(q, n);
        	// q2 is the same annuity factor r·qⁿ/(qⁿ−1), so dividing the instalment by it inverts
        	// mode 1: 1066.19 / 0.088849 ≈ 12000.
        	double q1 = ((1.0/12) * r / 100) * pqn;
        	double q2 = q1 / (pqn - 1);
        	double K = A / q2;
        	double T = A * n;
        	K = (long) ((K + 0.005) * 100) / 100.0;
        	T = (long) ((T + 0.005) * 100) / 100.0;
        	
        	if (K > 9999999999.99) {
        		// Amount too big to display
        		errorflag = true;
        		errorMsg = localize("msg005", "Too big numbers to display");
        	} else {
        		amount.setString(LompsaFunctions.formatDouble(K));
        		total.setText(LompsaFunctions.formatDouble(T));
        	}	    
        }

        // Only the too-large case reaches the alert here; otherwise the main form is shown again
        // with its updated fields.
        if (errorflag) {
        	modalAlert.setString(errorMsg);
        	display.setCurrent(modalAlert);
        } else {
        	display.setCurrent(form);
        }
    	if (DEBUG) System.out.println(D + "q = " + q);
    }
    
    public void commandAction(Command c, Displayable d){
        String label = c.getLabel();

        // Labels are compared against the same localized strings used to build the commands, so
        // two commands with identical localized labels would take the first matching branch.
        if (label.equals(localize("calculate", "Calculate"))){
            // validate returns true when an error was found; the alert already carries the message
            // it set.
            if (validate()){
                display.setCurrent(modalAlert);
            } else {
            	showInput();
            }
        } else if (label.equals(localize("about", "About"))) {
        	display.setCurrent(getAboutForm());
        } else if (label.equals(localize("help", "Instructions"))) {
        	display.setCurrent(getHelpForm());
        } else if (label.equals(localize("back", "Back"))) {
        	display.setCurrent(form);
        } else if (label.equals(localize("exit", "Exit"))) {
        	destroyApp(true);
        }
    }
    
    private boolean validate() {
    	boolean errorflag = false;
    	String errorMsg = "";
    	this.calMode = 1;
    	
    	// Validate Interest rate
    	if(rate.getString().equalsIgnoreCase(""))		{
    		errorflag = true;
    		errorMsg = localize("msg001", "Correct Interest rate");
    	} else {
    		// Accepts rates above 0 and up to 199; a negative rate passes this check.
    		if(Double.parseDouble(rate.getString())==0 || Double.parseDouble(rate.getString()) >199)	{
    			errorflag = true;
    			errorMsg =  localize("msg001", "Correct Interest rate");
    		}
    	}
    	
    	// Validate Loan amount and instalment field
    	if((amount.getString()).equalsIgnoreCase("") && (instalment.getString()).equalsIgnoreCase("")) {
    		errorflag = true;
    		errorMsg = localize("msg004", "Enter Loan Amount or Instalment");
    	}
    	if(!(amount.getString()).equalsIgnoreCase("")) {
    		if(Double.parseDouble(amount.getString()) == 0 || Double.parseDouble(amount.getString()) > 999999999.0) {
    			errorflag = true;
    			errorMsg = localize("msg003", "Correct Loan Amount, max value is 999999999");
    		}	
    	}
    	 
    	// Validate time field
    	if(time.getString().equalsIgnoreCase(""))		{
    		errorflag = true;
    		errorMsg =  localize("msg002", "Correct Time");
    	} else {
    		if(Integer.parseInt(time.getString())==0)	{
    			errorflag = true;
    			errorMsg =  localize("msg002", "Correct Time");
    		}
    	}
    	
    	// A filled amount always wins: in mode 1 any instalment the user typed is replaced by the
    	// computed one.
    	if((amount.getString()).equalsIgnoreCase("")) {
    		// change calculation mode if loan amount field is empty
    		this.calMode = 2;    		
    	} else {
    		this.calMode = 1;
    	}
    	
    	modalAlert.setString(errorMsg);
        return errorflag;
    }

    private String localize(String key, String def) {
    	// Looks up a JAD or manifest property such as "lamount-" plus the device locale, and falls
    	// back to the built-in English text when it is absent.
    	String value = getAppProperty(key + "-" + locale);
    	if (value == null) value = def;    	
    	return value;
    }
    
    public Form getAboutForm() {
    	// Built once and reused; Back on this form returns to the main form through commandAction.
    	if (aboutForm == null) {
    		aboutInfo = new StringItem(getAppProperty("MIDlet-Name"), "\n" + localize("vendor", "Vendor") + ": " 
    				+ getAppProperty("MIDlet-Vendor") + " 2011" + "\n" + "Version: " + getAppProperty("MIDlet-Version") + "\n\n" + "http://calculator-apps.example");
    		aboutForm = new Form(localize("about", "About"));
    		aboutForm.append(aboutInfo);
    		aboutForm.addCommand(back);
    		aboutForm.setCommandListener(this);
    	}
    	return aboutForm;
    }
    
    public Form getHelpForm() {
    	if(helpForm == null) {
    		String helptext = "Loan Calculator can calculate the Loan amount or the Monthly instalment of a loan. \n" +
    				"\n" +
    				"Enter three variables to perform calculation. If the Loan amount is empty, it is calculated, otherwise the Instalment is calculted. Calculate result by selecting 'Calculate'.";
    		// The help body can be replaced through the localized "helptext" property, while the
    		// title uses the "help" key.
    		helpInfo = new StringItem("", localize("helptext", helptext));
    		helpForm = new Form(localize("help", "Instructions"));
    		helpForm.append(helpInfo);
    		helpForm.addCommand(back);
    		helpForm.setCommandListener(this);
    	}
    	return helpForm;
    }
}
