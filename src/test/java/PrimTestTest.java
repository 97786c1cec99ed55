/*
 * Tests PrimTest in three ways. One child JVM is launched through JDI, and breakpoints record
 * which *Test methods main enters. Plain child JVMs started by java() check exit codes and the
 * window close. An in-process canvas is shown in a Frame, and Robot screen captures check that it
 * draws. Tests that touch canvas must call show() first, and dispose() releases the frame after
 * every test. awaitExit bounds each child, killing one that outlives its timeout and failing the
 * test.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.sun.jdi.Bootstrap;
import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.LaunchingConnector;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.EventRequestManager;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

// Needs an X display: run under the README's xvfb-run command (a 1280x1024x24 screen).
class PrimTestTest {

    /**
     * Holds both main and test classes, so a child JVM can load PrimTest and the nested Closer.
     */
    static final String CLASSPATH = "target/classes" + File.pathSeparator + "target/test-classes";

    /**
     * JUnit builds a new instance per test method by default, so each test gets its own frame,
     * even the ones that never call show().
     */
    Frame frame = new Frame("PrimTest");
    PrimTest canvas;

    // Joins the canvas to a Frame as PrimTest.main does; only the tests that use the canvas call it.
    void show() throws Exception {
	Constructor<PrimTest> constructor = PrimTest.class.getDeclaredConstructor();
	// Lets the test call the no-argument constructor whatever its access.
	constructor.setAccessible(true);
	canvas = constructor.newInstance();
	frame.setLayout(new BorderLayout());
	frame.add("Center", canvas);
	// pack sizes the frame from the canvas's preferred size, which
	// sizesAndCoordinatesFollowTheScreen checks as 600x400.
	frame.pack();
	frame.show();
    }

    @AfterEach
    void dispose() {
	frame.dispose();
    }

    @Test
    void mainRunsEveryPrimitiveTestAndExits() throws Exception {
	LaunchingConnector connector = Bootstrap.virtualMachineManager().defaultConnector();
	Map<String, Connector.Argument> arguments = connector.defaultArguments();
	arguments.get("options").setValue("-cp " + CLASSPATH);
	// One iteration keeps the debuggee run short.
	arguments.get("main").setValue("PrimTest 1");
	VirtualMachine vm = connector.launch(arguments);
	EventRequestManager requests = vm.eventRequestManager();
	// Breakpoints can only be set once PrimTest is loaded, so a class-prepare event filtered to
	// that class triggers setting them.
	ClassPrepareRequest prepare = requests.createClassPrepareRequest();
	prepare.addClassFilter("PrimTest");
	prepare.enable();

	// A breakpoint on the entry of each *Test method records that main called it.
	Set<String> entered = new TreeSet<>();
	try {
	    // Each event set is resumed after handling, or the debuggee would stay stopped. A 60 s
	    // wait that returns null ends the loop, as does the disconnect on exit.
	    for (EventSet events; (events = vm.eventQueue().remove(60000)) != null; events.resume()) {
		for (Event event : events) {
		    if (event instanceof ClassPrepareEvent) {
			for (com.sun.jdi.Method m : ((ClassPrepareEvent) event).referenceType().methods()) {
			    if (m.name().endsWith("Test")) {
				// The location is the first executable line of the method, so the breakpoint fires
				// on entry.
				requests.createBreakpointRequest(m.location()).enable();
			    }
			}
		    } else if (event instanceof BreakpointEvent) {
			entered.add(((BreakpointEvent) event).location().method().name());
			// Disabling after the first hit means later calls don't stop the VM again. The name
			// only needs recording once.
			event.request().disable();
		    }
		}
	    }
	} catch (VMDisconnectedException e) {
	    // PrimTest has exited.
	}
	awaitExit(vm.process(), 10);
	assertEquals(0, vm.process().exitValue());
	// The expected set is every declared PrimTest method whose name ends in Test, so adding such a
	// method extends the check automatically.
	assertEquals(Arrays.stream(PrimTest.class.getDeclaredMethods()).map(Method::getName)
			.filter(name -> name.endsWith("Test")).collect(Collectors.toCollection(TreeSet::new)),
		     entered);
    }

    @Test
    void badArgumentExitsOne() throws Exception {
	// "abc" is not an integer, so main should report it and exit with 1.
	Process process = java(30, "PrimTest", "abc");
	assertEquals(1, process.exitValue());
	// The message is found because java() merges stderr into the stdout stream read here.
	assertTrue(new String(process.getInputStream().readAllBytes())
		   .contains("Bad command line argument 'abc'"));
    }

    @Test
    void closingTheWindowExitsBeforeTheIterationsEnd() throws Exception {
	// 50 iterations sleep 2 s each, so only the close can end the child this soon.
	assertEquals(0, java(30, "PrimTestTest$Closer").exitValue());
    }

    @Test
    void eachPrimitiveTestDrawsOnTheCanvas() throws Exception {
	show();
	Robot robot = new Robot();
	robot.waitForIdle();
	Thread.sleep(500);
	canvas.randomCoordinates();

	// Each of these clears the canvas to one colour first, then draws.
	for (String name : new String[] {"fillRectTest", "fillOvalTest", "fill3DRectTest",
			"drawRectTest", "drawRoundRectTest", "drawOvalTest", "drawArcTest",
			"drawLineTest", "clearRectTest", "drawStringTest"}) {
	    PrimTest.class.getDeclaredMethod(name).invoke(canvas);
	    // More than one distinct pixel value means something was drawn over the cleared colour.
	    assertTrue(Arrays.stream(pixels(robot)).distinct().count() > 1, name);
	}

	canvas.initCopyArea();
	int bands[] = pixels(robot);
	assertTrue(Arrays.stream(bands).distinct().count() > 1, "initCopyArea");
	canvas.copyAreaTest();
	// copyArea must change at least one captured pixel of the bands initCopyArea drew.
	assertFalse(Arrays.equals(bands, pixels(robot)), "copyAreaTest");
    }

    @Test
    void getRectNormalisesCornersInAnyOrder() throws Exception {
	show();
	PrimTest.Rect r = canvas.new Rect();
	// Both orders describe the same rectangle. For example, corners 30,10 and 5,40 give x=5, y=10,
	// width=25 and height=30.
	for (int corners[] : new int[][] {{30, 10, 5, 40}, {5, 40, 30, 10}}) {
	    r.getRect(corners, 0);
	    assertArrayEquals(new int[] {5, 10, 25, 30}, new int[] {r.x, r.y, r.width, r.height});
	}
    }

    @Test
    void sizesAndCoordinatesFollowTheScreen() throws Exception {
	show();
	// The expected sizes hold only for a 1280x1024 screen, so the test is skipped elsewhere.
	assumeTrue(Toolkit.getDefaultToolkit().getScreenSize().equals(new Dimension(1280, 1024)));
	assertEquals(new Dimension(944, 944), canvas.getMaximumSize());
	assertEquals(new Dimension(600, 400), canvas.getSize());

	canvas.randomCoordinates();
	// Cloning keeps the first values if randomCoordinates overwrites data in place. The next
	// assertion then shows that a second call repeats them.
	int first[] = canvas.data.clone();
	canvas.randomCoordinates();
	assertArrayEquals(first, canvas.data);
	assertTrue(Arrays.stream(first).allMatch(v -> v >= 0 && v < 400));
    }

    int[] pixels(Robot robot) {
	Rectangle area = new Rectangle(canvas.getLocationOnScreen(), canvas.getSize());
	// Returns width*height ARGB values, row by row, with a scan size of the capture width.
	return robot.createScreenCapture(area).getRGB(0, 0, area.width, area.height, null, 0, area.width);
    }

    // Runs a class's main in a child JVM and waits for it to exit.
    static Process java(int seconds, String... mainAndArguments) throws Exception {
	// Three extra slots hold the java path, "-cp" and the classpath.
	String command[] = new String[mainAndArguments.length + 3];
	command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
	command[1] = "-cp";
	command[2] = CLASSPATH;
	System.arraycopy(mainAndArguments, 0, command, 3, mainAndArguments.length);
	Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
	awaitExit(process, seconds);
	return process;
    }

    static void awaitExit(Process process, int seconds) throws InterruptedException {
	boolean exited = process.waitFor(seconds, TimeUnit.SECONDS);
	if (!exited) {
	    // The child is killed before the assertion fails, so it cannot outlive the test.
	    process.destroyForcibly();
	}
	assertTrue(exited, "no exit within " + seconds + " s");
    }

    // The child for the window close: PrimTest.main with 0 iterations (so 50), and a WINDOW_CLOSING
    // event once its window listener is in place.
    static class Closer {
	public static void main(String args[]) {
	    new Thread(() -> {
		while (true) {
		    for (Frame f : Frame.getFrames()) {
			// Posting before PrimTest adds its listener would close nothing, so the thread waits
			// for a showing frame that has one.
			if (f.isShowing() && f.getWindowListeners().length > 0) {
			    Toolkit.getDefaultToolkit().getSystemEventQueue()
				.postEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
			    return;
			}
		    }
		    PrimTest.sleep(50);
		}
	    }).start();
	    PrimTest.main(new String[] {"0"});
	}
    }
}
