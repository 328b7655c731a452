/*
 * Runs the loan calculator MIDlet end to end inside MicroEmulator's headless host, with an
 * in-memory record store. Each test starts the MIDlet from a descriptor, fills the main form's
 * text fields, sends commands straight to commandAction, and reads results back from the fields or
 * from alerts. Screen changes are asynchronous, so the helpers poll the current screen until it
 * differs from the one before. Every helper uses the form captured by start, so start must run
 * first in each test.
 */
package gartaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator's Headless host and uses it as the phone does. */
public class GartaRenTest {
    /**
     * Read as JAD properties, this supplies the form labels and the About text.
     */
    private static final String DESCRIPTOR = "src/main/resources/META-INF/MANIFEST.MF";

    private GartaRen midlet;
    private Form form;

    /**
     * The cast of the first screen assumes the MIDlet opens on a Form.
     */
    private void start(String descriptor) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "gartaren.GartaRen", "--propertiesjad", descriptor});
        midlet = (GartaRen) MIDletBridge.getCurrentMIDlet();
        form = (Form) waitFor(null);
    }

    /** Waits for the screen to become something other than before, and returns it. */
    private Displayable waitFor(Displayable before) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, before failing.
        for (int i = 0; i < 100; i++) {
            Displayable current = Display.getDisplay(midlet).getCurrent();
            // Passing null as before accepts any screen, and the null check skips the moment
            // before any screen is set.
            if (current != null && current != before) return current;
            Thread.sleep(50);
        }
        throw new AssertionError("the screen did not change from " + before);
    }

    private Displayable choose(String label, Displayable on) throws InterruptedException {
        // The MIDlet receives a newly built Command with the given label, as if the user had
        // picked it.
        midlet.commandAction(new Command(label, Command.SCREEN, 1), on);
        return waitFor(on);
    }

    private void calculate(String label, String... values) {
        // Values fill the fields from index 0 in order: amount, period, rate, instalment; nothing
        // waits afterwards.
        for (int i = 0; i < values.length; i++) ((TextField) form.get(i)).setString(values[i]);
        midlet.commandAction(new Command(label, Command.OK, 2), form);
    }

    /** Returns the text of the alert shown, then dismisses it as its OK does. */
    private String alert() throws InterruptedException {
        Alert shown = (Alert) waitFor(form);
        // Restoring the form and waiting for it means the next calculate acts on the visible form.
        Display.getDisplay(midlet).setCurrent(form);
        waitFor(shown);
        return shown.getString();
    }

    private String field(int index) {
        // Index 4 holds the total as a StringItem, while the others are TextFields.
        return index == 4 ? ((StringItem) form.get(4)).getText() : ((TextField) form.get(index)).getString();
    }

    @Test
    public void startShowsTheMainForm() throws Exception {
        start(DESCRIPTOR);
        assertEquals("Loan Calculator", form.getTitle());
        assertEquals(5, form.size());
        assertEquals("Loan period (months):", form.get(1).getLabel());
        assertEquals("12", field(1));
        // A pause and resume must leave the same form on screen.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertEquals(form, Display.getDisplay(midlet).getCurrent());
    }

    @Test
    public void calculatesTheInstalmentFromTheAmount() throws Exception {
        start(DESCRIPTOR);
        calculate("Calculate", "1200", "12", "12", "");
        // 1200 over 12 months at 12% gives an instalment of 106.62 and a total of 12 × 106.62 =
        // 1279.44.
        assertEquals("106.62", field(3));
        assertEquals("1279.44", field(4));
    }

    @Test
    public void calculatesTheAmountWhenItIsEmpty() throws Exception {
        start(DESCRIPTOR);
        calculate("Calculate", "", "12", "12", "106.62");
        // With the amount empty, it is worked back from the rounded instalment, giving 1200.02
        // rather than 1200.
        assertEquals("1200.02", field(0));
        assertEquals("1279.44", field(4));
    }

    @Test
    public void inputChecksShowTheLastFailingMessage() throws Exception {
        start(DESCRIPTOR);
        calculate("Calculate", "", "12", "", "");
        assertEquals("Enter Loan Amount or Instalment", alert());
        calculate("Calculate", "1200", "12", "0", "");
        assertEquals("Correct Interest rate", alert());
        // Rate and period are both 0 here, and only the period message shows, so the period
        // check's message replaces the rate check's.
        calculate("Calculate", "1200", "0", "0", "");
        assertEquals("Correct Time", alert());
        calculate("Calculate", "0", "12", "12", "");
        assertEquals("Correct Loan Amount, max value is 999999999", alert());
    }

    @Test
    public void tooBigAmountShowsAnAlert() throws Exception {
        start(DESCRIPTOR);
        // An empty amount computed from this instalment exceeds what the form can show.
        calculate("Calculate", "", "12", "1", "9999999999");
        assertEquals("Too big numbers to display", alert());
    }

    @Test
    public void instructionsAndBack() throws Exception {
        start(DESCRIPTOR);
        Form help = (Form) choose("Instructions", form);
        assertEquals("Instructions", help.getTitle());
        assertEquals(form, choose("Back", help));
    }

    @Test
    public void aboutShowsTheDescriptorAndBack() throws Exception {
        start(DESCRIPTOR);
        Form about = (Form) choose("About", form);
        StringItem info = (StringItem) about.get(0);
        assertEquals("Loan Calculator", info.getLabel());
        assertEquals("\nVendor: Calculator Apps 2011\nVersion: 1.0\n\nhttp://calculator-apps.example",
                info.getText());
        assertEquals(form, choose("Back", about));
    }

    @Test
    public void exitEndsTheMIDlet() throws Exception {
        start(DESCRIPTOR);
        midlet.commandAction(new Command("Exit", Command.EXIT, 2), form);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void labelsComeFromTheDescriptorForTheLocale() throws Exception {
        // The locale is set before start and cleared in finally so later tests keep the default
        // labels.
        System.setProperty("microedition.locale", "fi");
        try {
            start("src/test/resources/fi.jad");
        } finally {
            System.clearProperty("microedition.locale");
        }
        assertEquals("Lainalaskuri", form.getTitle());
        calculate("Laske", "1200", "12", "12", "");
        assertEquals("106.62", field(3));
    }
}
