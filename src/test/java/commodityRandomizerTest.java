/*
 * Tests run commodityRandomizer.main on a thread of its own, answer its JOptionPane dialogs, drive
 * its JFrame through the Swing event thread, and then check the files left in the working folder.
 * A security manager turns each System.exit into an Exit exception and counts it in exits. An AWT
 * listener records windows whose shown event has arrived, so showing() returns only windows that
 * are ready to be clicked. Every test starts with no windows and an emptied folder. Helpers such
 * as answer and showing must be called in the order the program opens its windows.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs each job from main in target/work (surefire's working directory), answering the program's
 * windows by clicking their buttons; its System.exit is trapped and counted. */
class commodityRandomizerTest
{
	/**
	 * The working directory is emptied before every test, so trapExit refuses to run unless it
	 * ends with target/work.
	 */
	static final Path DIR = Paths.get("").toAbsolutePath();
	static final Path INI = DIR.resolve("market_commodities.ini");
	/**
	 * The stub lives outside DIR, so emptying the folder never removes the source that each test
	 * copies in.
	 */
	static final Path STUB = Paths.get(System.getProperty("basedir"), "stubs", "market_commodities.ini");
	/**
	 * The counter is raised on whichever thread called exit, either the program's thread or the
	 * event thread, and is read by the test thread, hence volatile.
	 */
	static volatile int exits;
	/**
	 * The set is concurrent because the listener adds on the event thread while showing() reads it
	 * from the test thread.
	 */
	static final Set<Window> shown = ConcurrentHashMap.newKeySet();

	/**
	 * Extends SecurityException because that is what checkExit may throw to stop System.exit from
	 * ending the JVM.
	 */
	static class Exit extends SecurityException {}

	@BeforeAll
	static void trapExit()
	{
		assertTrue(DIR.endsWith(Paths.get("target", "work")), "tests empty their folder: run them with surefire");
		System.setSecurityManager(new SecurityManager()
		{
			// Allows every other permission, so Swing and file access run as usual.
			public void checkPermission(Permission p) {}
			public void checkExit(int status)
			{ // JFrame.setDefaultCloseOperation(EXIT_ON_CLOSE) asks too: trap only System.exit
				// Only an exit with Runtime.exit on the stack is counted and thrown; other checks
				// return normally so the program's setup goes on.
				if (StackWalker.getInstance().walk(frames -> frames.anyMatch(
						f -> f.getClassName().equals("java.lang.Runtime") && f.getMethodName().equals("exit"))))
				{
					exits++;
					throw new Exit();
				}
			}
		});
		// a JOptionPane resets its value when its dialog's "shown" event comes: click only after that
		Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
			if (e.getID() == ComponentEvent.COMPONENT_SHOWN && e.getSource() instanceof Window)
				shown.add((Window) e.getSource());
		}, AWTEvent.COMPONENT_EVENT_MASK);
	}

	@AfterAll
	static void releaseExit()
	{
		// Removes the manager so that later code in the JVM can exit normally.
		System.setSecurityManager(null);
	}

	@BeforeEach
	void emptyFolderAndScreen()
	{
		exits = 0;
		// Windows from an earlier test are disposed so showing() cannot return them; they stay in
		// shown but no longer count as showing.
		for (Window w : Window.getWindows())
			w.dispose();
		for (File f : DIR.toFile().listFiles())
			f.delete();
	}

	@Test
	void randomizeThenFinishWritesShuffledGoodsAndKeepsTheOriginal() throws Exception
	{
		Files.copy(STUB, INI);
		List<String> original = Files.readAllLines(STUB);
		Thread program = start();
		answer("Randomize Commodity Locations");
		// Waits up to ten seconds for main's thread to end once the frame is open; the join does
		// not fail on timeout.
		program.join(10000);
		JFrame frame = showing(JFrame.class);
		String randomized = Files.readString(DIR.resolve("market_commodities.new"));
		// The frame's text areas hold the original and the randomized text; comparing them as sets
		// ignores their order.
		assertEquals(Set.of(Files.readString(STUB), randomized),
				all(frame, JTextArea.class).stream().map(JTextArea::getText).collect(Collectors.toSet()));
		click(frame, "Finish");
		assertEquals(1, exits);

		List<String> lines = Files.readAllLines(INI);
		assertEquals(randomized, Files.readString(INI));
		List<String> kept = withoutGoods(lines);
		// Every line except MarketGood lines matches the original in order, so only goods were
		// moved.
		assertEquals(withoutGoods(original), kept);
		int afterBases = 0;
		// Each base line must be followed by a run of MarketGood lines taken from the original;
		// for example, a run of 12 passes the 10 to 19 range.
		for (int i = 0; i < lines.size(); i++)
			if (lines.get(i).startsWith("base ="))
			{
				int n = 0;
				while (i + 1 + n < lines.size() && lines.get(i + 1 + n).startsWith("MarketGood ="))
				{
					assertTrue(original.contains(lines.get(i + 1 + n)), lines.get(i + 1 + n));
					n++;
				}
				assertTrue(n >= 10 && n <= 19, n + " goods after " + lines.get(i));
				afterBases += n;
			}
		// The goods counted after bases must equal all goods lines, so no MarketGood line sits
		// anywhere else.
		assertEquals(lines.size() - kept.size(), afterBases);

		Map<String, String> left = files();
		left.remove("market_commodities.ini");
		assertEquals(1, left.size(), "only the backup is left beside it: " + left.keySet());
		String backup = left.keySet().iterator().next();
		// The backup is named with a numeric prefix in parentheses, and its bytes equal the
		// pre-run stub.
		assertTrue(backup.matches("\\(\\d+\\)market_commodities\\.ini\\.backup"), backup);
		assertArrayEquals(Files.readAllBytes(STUB), Files.readAllBytes(DIR.resolve(backup)));
	}

	@Test
	void restoreSwapsTheClickedBackupAndCancelChangesNothing() throws Exception
	{
		Files.copy(STUB, INI);
		// Each backup holds its own name and a newline, so any file's content shows which backup
		// it came from.
		for (String name : List.of("(1)market_commodities.ini.backup", "(2)market_commodities.ini.backup"))
			Files.writeString(DIR.resolve(name), name + "\n");
		Thread program = start();
		answer("Restore a Backup");
		program.join(10000);
		JFrame frame = showing(JFrame.class);
		JList<?> list = all(frame, JList.class).get(0);
		ListModel<?> shown = list.getModel();
		assertEquals(2, shown.getSize());
		assertEquals(Set.of("(1)market_commodities.ini.backup", "(2)market_commodities.ini.backup"),
				Set.of(shown.getElementAt(0), shown.getElementAt(1)));
		// The second row is clicked, whatever order the list shows.
		String clicked = (String) shown.getElementAt(1), other = (String) shown.getElementAt(0);
		clickRow(list, 1);
		assertEquals(clicked + "\n", all(frame, JTextArea.class).get(0).getText());
		click(frame, "Backup File");
		assertEquals(1, exits);
		// Restoring swaps files: the ini takes the clicked backup's content, that backup receives
		// the former ini, and the other backup is untouched.
		assertEquals(clicked + "\n", Files.readString(INI));
		assertEquals(Files.readString(STUB), Files.readString(DIR.resolve(clicked)));
		assertEquals(other + "\n", Files.readString(DIR.resolve(other)));

		Map<String, String> before = files();
		program = start();
		answer("Restore a Backup");
		program.join(10000);
		click(showing(JFrame.class), "Cancel");
		assertEquals(2, exits);
		assertEquals(before, files());

		// the selected backup is gone by the time Backup File is clicked: the original stays
		program = start();
		answer("Restore a Backup");
		program.join(10000);
		frame = showing(JFrame.class);
		// This relies on the list opening with a row selected; deleting that file makes the
		// restore fail.
		String gone = (String) all(frame, JList.class).get(0).getSelectedValue();
		Files.delete(DIR.resolve(gone));
		before.remove(gone);
		JButton backupFile = button(frame, "Backup File");
		// invokeLater is used because the click opens a modal error dialog; invokeAndWait would
		// block until that dialog was answered, so Exit is caught here instead.
		SwingUtilities.invokeLater(() -> {
			try
			{
				backupFile.doClick();
			}
			catch (Exit e) {}
		});
		assertEquals("Error restoring " + gone + "\nNow Exiting", answer("OK"));
		// An empty run waits for the event thread to finish the click handler, by which time its
		// exit has been counted.
		onEdt(() -> {});
		assertEquals(3, exits);
		assertEquals(before, files());
	}

	@Test
	void cancelOrClosingTheRandomizedWindowLeavesTheOriginal() throws Exception
	{
		Files.copy(STUB, INI);
		Thread program = start();
		answer("Cancel");
		program.join(10000);
		assertEquals(1, exits);
		assertEquals(Map.of("market_commodities.ini", Files.readString(STUB)), files());

		program = start();
		answer("Randomize Commodity Locations");
		program.join(10000);
		JFrame frame = showing(JFrame.class);
		// A closing event sent to the frame triggers its close handling, which ends in a counted
		// exit.
		onEdt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		assertEquals(2, exits);
		Map<String, String> left = files();
		assertEquals(Files.readString(STUB), left.get("market_commodities.ini"));
		assertFalse(left.keySet().stream().anyMatch(name -> name.endsWith(".backup")), left.keySet().toString());
	}

	@Test
	void missingFileOrBackupsShowAnErrorAndExit() throws Exception
	{
		// With an empty folder, both choices report a read error, exit, and create no files.
		for (String choice : List.of("Randomize Commodity Locations", "Restore a Backup"))
		{
			Thread program = start();
			answer(choice);
			String error = answer("OK");
			assertTrue(error.startsWith("Error reading market_commodities.ini"), error);
			program.join(10000);
			assertEquals(Map.of(), files());
		}
		assertEquals(2, exits);

		Files.copy(STUB, INI);
		Thread program = start();
		answer("Restore a Backup");
		assertEquals("No Files To Restore: Exiting", answer("OK"));
		program.join(10000);
		assertEquals(3, exits);
		assertEquals(Set.of("market_commodities.ini"), files().keySet());
	}

	/** Starts the program as its main does, on a thread of its own. */
	static Thread start()
	{
		// Exit is swallowed so the thread ends quietly when the program exits on it.
		Thread program = new Thread(() -> {
			try
			{
				commodityRandomizer.main(new String[0]);
			}
			catch (Exit e) {}
		});
		program.start();
		return program;
	}

	/** Clicks the button with this text in the showing dialog and returns the dialog's message. */
	static String answer(String button) throws Exception
	{
		JDialog dialog = showing(JDialog.class);
		// The message is read before the click disposes the dialog.
		String message = String.valueOf(all(dialog, JOptionPane.class).get(0).getMessage());
		click(dialog, button);
		return message;
	}

	static <T extends Window> T showing(Class<T> type) throws Exception
	{
		// Polls up to 200 times at 50 ms intervals, about ten seconds, before failing.
		for (int tries = 0; tries < 200; tries++, Thread.sleep(50))
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing() && shown.contains(w))
				{
					// An empty run on the event thread lets pending events finish before the
					// caller touches the window's components.
					onEdt(() -> {});
					return type.cast(w);
				}
		throw new AssertionError("no " + type.getSimpleName() + " is showing");
	}

	static void click(Container c, String text) throws Exception
	{
		onEdt(button(c, text)::doClick);
	}

	static JButton button(Container c, String text)
	{
		// get() throws when no button has this text, which fails the test.
		return all(c, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
	}

	static void clickRow(JList<?> list, int row) throws Exception
	{
		// The row's bounds give a point two pixels inside the cell, where pressed, released and
		// clicked events imitate a left click.
		Rectangle cell = list.getCellBounds(row, row);
		onEdt(() -> {
			for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED})
				list.dispatchEvent(new MouseEvent(list, id, System.currentTimeMillis(), 0,
						cell.x + 2, cell.y + 2, 1, false, MouseEvent.BUTTON1));
		});
	}

	/** Runs on the event thread, as a click does; an exit it calls is counted, not thrown. */
	static void onEdt(Runnable r) throws Exception
	{
		try
		{
			SwingUtilities.invokeAndWait(r);
		}
		catch (InvocationTargetException e)
		{
			// Failures other than a trapped exit are rethrown to the test.
			if (!(e.getCause() instanceof Exit))
				throw e;
		}
	}

	/**
	 * Searches depth first, so components nested in panels, such as a JOptionPane's buttons, are
	 * found too.
	 */
	static <T> List<T> all(Container c, Class<T> type)
	{
		List<T> found = new ArrayList<>();
		for (Component child : c.getComponents())
		{
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(all((Container) child, type));
		}
		return found;
	}

	static List<String> withoutGoods(List<String> lines)
	{
		return lines.stream().filter(l -> !l.startsWith("MarketGood =")).collect(Collectors.toList());
	}

	static Map<String, String> files() throws Exception
	{
		// A TreeMap orders files by name, so assertion messages list them in a stable order.
		Map<String, String> contents = new TreeMap<>();
		for (File f : DIR.toFile().listFiles())
			contents.put(f.getName(), Files.readString(f.toPath()));
		return contents;
	}
}
