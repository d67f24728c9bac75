/*
 * Rewrites market_commodities.ini in the working directory: it removes the "MarketGood = "
 * entries, shuffles them, and hands out 10 to 19 of them after each "base =" line. The other path
 * swaps in a chosen file whose name ends in market_commodities.ini.backup. The constructor asks
 * which path to take and does all file work before any window appears. For randomizing it reads
 * the file twice through the shared input reader: once to collect and shuffle entries, and once,
 * in randomizeCommodityList and commodities, to write market_commodities.new. A Swing window then
 * shows the text, and finishAction does the renames when a button is pressed, then exits.
 */
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Random;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;

public class commodityRandomizer
{
	public commodityRandomizer()
	{
		// The JVM deletes whatever file is at market_commodities.new when it exits, including
		// through System.exit. The randomized output therefore survives only if Finish renames it
		// to market_commodities.ini first.
		marketCommFileNew.deleteOnExit();
/**This lists my program functions*/
		int newChoice = JOptionPane.showOptionDialog(null,
				"What do you want to do??",
				"Coomodity Randomizer Options",
				JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, programOptions, programOptions[1]
			);
		// With custom options, showOptionDialog returns the chosen index. YES_OPTION (0) is
		// "Randomize Commodity Locations", NO_OPTION (1) is "Restore a Backup". Cancel or closing
		// the dialog (-1) falls to the final else.
		if (newChoice == JOptionPane.YES_OPTION)
		{
			/**This is the main program call for randomizing market goods*/

			try {//reads the file into the program and writes to file memory array
				input = new BufferedReader(new FileReader(marketCommFileOrig));
				}//reads market_commodities.ini into program
			catch(IOException newe) {
				JOptionPane.showMessageDialog(null, "Error reading market_commodities.ini: "+newe.getMessage(),
				"Error", JOptionPane.ERROR_MESSAGE);
				goodsFrame.dispose();
				System.exit(0);}
					
			// flag and count2 are fields, so they are reset before this read loop uses them.
			flag = false;
			count2 = 0;

			do {
			try {myComm = input.readLine();
				if (myComm != null)
					fileTextOrig.append(myComm+"\n");} // this displays the input from the commodity file before randomizing
			catch(IOException IO) {
				JOptionPane.showMessageDialog(null, "Error reading market_commodities.ini: "+IO.getMessage() + "\n"
						+"Now Exiting", "Error", JOptionPane.ERROR_MESSAGE);
				goodsFrame.dispose();
				System.exit(0);}
				// End of file sets flag, and the continue then jumps to the loop test, which ends
				// the loop.
				if(myComm == null)
					flag = true;
				if(myComm == null)
				continue;
					else if(myComm.startsWith("MarketGood = ")){
					// The array always keeps one empty slot at its end. Each match fills that
					// slot, and the array then grows by one to make a new spare. With three
					// matches the array ends at length 4, its last slot null.
					commodityArray[count2] = myComm;
					count2++;

					String[] tempComm = commodityArray;
					commodityArray = new String[tempComm.length + 1];
					System.arraycopy(tempComm, 0, commodityArray, 0, tempComm.length);
				}
			}while(flag == false);
			
			// Drops the trailing spare slot, so three matches give a length-3 array. With no
			// matches the result has length 0.
			String[] tempComm = commodityArray;
			commodityArray = new String[tempComm.length -1];
			System.arraycopy(tempComm, 0, commodityArray, 0, tempComm.length -1);

			// Arrays.asList is backed by the array, so the shuffle reorders commodityArray itself.
			Collections.shuffle(Arrays.asList(commodityArray));
			
			try
			{input.close();}catch(IOException e)
			{JOptionPane.showMessageDialog(null, "Error closing market_commodities.ini: "+e.getMessage() + "\n"
						+"Cannot continue, now exiting", "Error", JOptionPane.ERROR_MESSAGE);
			goodsFrame.dispose();
			System.exit(0);}
	
			// The first reader is already at end of file. A fresh reader is needed so
			// randomizeCommodityList can copy the whole file from its first line.
			try //The market_commodity file is then re-opened streaming from the top
				{input = new BufferedReader(new FileReader(marketCommFileOrig));} //reopens market_commodities
			catch(IOException e) {
				JOptionPane.showMessageDialog(null, "Error reading market_commodities.ini: "+e.getMessage(),
				"Error", JOptionPane.ERROR_MESSAGE);
				goodsFrame.dispose();
				System.exit(0);}
		
			try {
				output2 = new PrintWriter (new BufferedWriter(new FileWriter(marketCommFileNew)));}
				catch(IOException e) {
				JOptionPane.showMessageDialog(null, "Error opening Goods.new: "+e.getMessage(),
					"Error", JOptionPane.ERROR_MESSAGE);
				goodsFrame.dispose();
				System.exit(0);}
			
			//This is where randomizing will take place
			randomizeCommodityList();
			
			// randomizeCommodityList has already written every line, so closing here flushes the
			// buffered writer to market_commodities.new before Finish can rename it.
			try
			{
				output2.close();
			}catch (Exception e) {
				JOptionPane.showMessageDialog(null, "Error closing market_commodities.ini: "+e.getMessage() + "\n"
					+"Cannot continue, now exiting", "Error", JOptionPane.ERROR_MESSAGE);
				goodsFrame.dispose();
				System.exit(0);}
			scrollPane2 = new JScrollPane(fileTextFixed);
			scrollPane1 = new JScrollPane(fileTextOrig);
			fileTextFixed.setEditable(false);
			fileTextOrig.setEditable(false);
			/**Closing the window exits; market_commodities.new is then deleted on exit*/
			goodsFrame.addWindowListener(new WindowAdapter()
			{
				public void windowClosing(WindowEvent e)
				{
					goodsFrame.dispose();
					System.exit(0);
				}
			});
			goodsFrame.setDefaultCloseOperation(
					JFrame.EXIT_ON_CLOSE);
			
			// The original text goes on the west, the randomized text on the east, headings across
			// the top, and the Finish button centred along the bottom between blank labels.
			Container North = new Container();
			Container East = new Container();
			Container West = new Container();
			Container South = new Container();
			North.setLayout(new GridLayout(1, 3));
			South.setLayout(new GridLayout(1, 3));
			East.setLayout(new FlowLayout());
			West.setLayout(new FlowLayout());
			East.add(scrollPane2);
			West.add(scrollPane1);
			North.add(new JLabel("                       market_commodities.ini Original"));
			North.add(new JLabel("                            "));
			North.add(new JLabel("market_commodities.ini Randomized "));
			South.add(new JLabel("            "));
			South.add(finishButton);
			South.add(new JLabel("            "));
			Container cp = goodsFrame.getContentPane();
			cp.setLayout(new BorderLayout());
			cp.add(East, BorderLayout.EAST);
			cp.add(West, BorderLayout.WEST);
			cp.add(North, BorderLayout.NORTH);
			cp.add(South, BorderLayout.SOUTH);
			// One finishAction class serves every button; actionPerformed tells them apart by
			// comparing the event source with each button field.
			finishButton.addActionListener(new finishAction(this));
			// pack replaces the 800x600 size with the layout's preferred size; only the 60,60
			// position from setBounds stays.
			goodsFrame.setBounds(60,60,800,600);
			goodsFrame.pack();
			goodsFrame.setVisible(true);
			}else if(newChoice == JOptionPane.NO_OPTION){
			/**This is the backup option*/
			if(!marketCommFileOrig.exists())
			{
				JOptionPane.showMessageDialog(null, "Error reading market_commodities.ini: \n"+"Now Exiting",
						"Error", JOptionPane.ERROR_MESSAGE);
				goodsFrame.dispose();
				System.exit(0);
			}

			// list returns bare names in the working directory. These resolve correctly later
			// because the File objects built from them are also relative to that directory.
			fileList = fileLister.list();
			fileTextOrig.setEditable(false);
			for (count = 0; count < fileList.length; count++)//<>transfer fileList to fileList2 (with comparison before transferring)
			{//transfers the array values to the array being scanned if backup file
				// Matches the names Finish gives backups, such as
				// "(123456789)market_commodities.ini.backup".
				if(fileList[count].endsWith("market_commodities.ini.backup"))
				{
					String fileName = fileList[count];
					// Uses the same spare-last-slot growth as commodityArray. The following trim
					// leaves exactly the matching names, or an empty array.
					fileList2[fileList2.length -1] = fileName;
					String[] tempFiles = fileList2;
					fileList2 = new String[tempFiles.length + 1];
					System.arraycopy(tempFiles, 0, fileList2, 0, tempFiles.length);
				}
			}
			String[] tempFiles = fileList2;
			fileList2 = new String[tempFiles.length -1];
			System.arraycopy(tempFiles, 0, fileList2, 0, tempFiles.length -1);
				myList = new JList(fileList2);
				// The long blank prototype fixes each cell's width, so the list's width does not
				// depend on the length of the file names.
				myList.setPrototypeCellValue("                                                                                                                 ");
				myList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				// Preselecting the first entry gives Backup File a target even before any click.
				// The preview fills only after a click.
				myList.setSelectedIndex(0);
				scrollPane1 = new JScrollPane(myList);
				scrollPane2 = new JScrollPane(fileTextOrig);
				
				goodsFrame.addWindowListener(new WindowAdapter()
				{
					public void windowClosing(WindowEvent e)
					{
						goodsFrame.dispose();
						System.exit(0);
					}
				});
				Container North = new Container();
				Container East = new Container();
				Container South = new Container();
				Container West = new Container();
				South.setLayout(new GridLayout(1, 3));
				North.setLayout(new GridLayout(1, 3));
				North.add(new JLabel("    Files to Backup"));
				North.add(new JLabel("             "));
				North.add(new JLabel("File Preview       "));
				West.setLayout(new FlowLayout());
				West.add(scrollPane1);
				East.setLayout(new FlowLayout());
				East.add(scrollPane2);
				South.add(new JLabel("            "));
				South.add(finishBackup);
				South.add(cancelButton);
				finishBackup.addActionListener(new finishAction(this));
				cancelButton.addActionListener(new finishAction(this));
				myList.addMouseListener(mouseChangeListener);
				goodsFrame.setDefaultCloseOperation(
						JFrame.EXIT_ON_CLOSE);
				Container cp;
				cp = goodsFrame.getContentPane();
				cp.setLayout(new BorderLayout());
				cp.add(East, BorderLayout.EAST);
				cp.add(West, BorderLayout.WEST);
				cp.add(North, BorderLayout.NORTH);
				cp.add(South, BorderLayout.SOUTH);
				goodsFrame.setBounds(60,60,1024,600);
				goodsFrame.pack();
				goodsFrame.setVisible(true);
				// The check runs after the frame is shown, so the empty window appears briefly
				// behind the error before the program exits.
				if(fileList2.length == 0)
				{
					JOptionPane.showMessageDialog(null, "No Files To Restore: Exiting",
							"No Backup Error", JOptionPane.ERROR_MESSAGE);
					goodsFrame.dispose();
					System.exit(0);
				}
	
			}else{goodsFrame.dispose();
			System.exit(0);}
		}
		
		/**
		 * Starts with one spare slot that the first read loop fills and grows.
		 */
		protected String[] commodityArray = new String[1];//array of commodities listed in market_commodities.ini
		JList myList = new JList();//list of files in backup select window
		JFrame goodsFrame = new JFrame();
		
		
		/**
		 * Shared end-of-input marker for the read loops in the constructor and
		 * randomizeCommodityList. Each loop resets it before use.
		 */
		private Boolean flag = false;//<>flag for end of files
		private JScrollPane scrollPane1;//<>commodities original file JScrollPane
		private JScrollPane scrollPane2;//<>commodities randomized file JScrollPane
		private String myComm = "";
		private JButton finishBackup = new JButton("Backup File");
		private JButton cancelButton = new JButton ("Cancel");
		private boolean success;
		private PrintWriter output2 = null;
		/**
		 * count2 is the next free slot in commodityArray while reading; count indexes the
		 * directory listing.
		 */
		private int count, count2 = 0;
		/**
		 * Shared reader. It is reassigned for the first read, the second read and each preview
		 * click, and it is closed by finishAction after randomizing.
		 */
		BufferedReader input = null;
		private JButton finishButton = new JButton("Finish");
		JTextArea fileTextOrig = new JTextArea(25, 50);
		private JTextArea fileTextFixed = new JTextArea(25 ,50);
		protected JTextArea fileText = new JTextArea(23, 30);
		/**
		 * Both paths are relative, so they resolve against the working directory, the same
		 * directory fileLister lists.
		 */
		private File marketCommFileNew = new File("market_commodities.new");
		private File marketCommFileOrig = new File("market_commodities.ini");
		private File fileLister = new File(System.getProperty("user.dir"));
		private Random randomNum = new Random();
		private String[] fileList = new String[1];//array to search through files in directory and pull out if backup is containted
		private String[] fileList2 = new String[1];
		/**
		 * Captured once at construction, so a backup's name records the program's start time in
		 * milliseconds, not the moment Finish is pressed.
		 */
		private Calendar myCalendar = Calendar.getInstance();
		/**
		 * A field rather than a local, so each "base =" section continues through the shuffled
		 * array where the previous section stopped.
		 */
		protected int commCount = 0;//index of the next commodity in the array to write
		private Object[] programOptions = {"Randomize Commodity Locations", "Restore a Backup",
			      "Cancel"};
	/* Shows the clicked backup file in the preview area*/
	MouseListener mouseChangeListener = new MouseAdapter(){
		// Replaces the preview with the whole content of the selected backup. It trims the list
		// value before opening the file and closes the reader once end of file is reached.
		public void mouseClicked(MouseEvent e)
		{
			try {
				input = new BufferedReader(new FileReader(new File(myList.getSelectedValue().toString().trim())));
				}
			catch(IOException inputE) 
			{
				JOptionPane.showMessageDialog(null, "Error Conecting to File: "+inputE.getMessage()+" -->> "+inputE.getClass(), "Error",
						JOptionPane.ERROR_MESSAGE);
				goodsFrame.dispose();
				System.exit(0);
				}
			String reader = "";
			fileTextOrig.setText("");
			do{
				try {
					reader = input.readLine();
				}catch(IOException IO)
				{
					System.out.println(IO.getMessage()+" -->> "+IO.getClass());
					JOptionPane.showMessageDialog(null, "Error Conecting to File: "+IO.getMessage()+" -->> "+IO.getClass(), "Error",
							JOptionPane.ERROR_MESSAGE);
					goodsFrame.dispose();
					System.exit(0);
				}
				if(reader != null)
					fileTextOrig.append(reader+"\n");
				
			}while(reader != null);
			
			try {input.close();}
			catch (Exception closeE)
			{
				JOptionPane.showMessageDialog(null, "Error Conecting to File: "+closeE.getMessage()+" -->> "+closeE.getClass(), "Error",
						JOptionPane.ERROR_MESSAGE);
				goodsFrame.dispose();
				System.exit(0);
			}
			
		} 
		
	};
		
		/**
		 * Only the last of the ten draws counts, giving 0 to 19, and values below 10 are raised by
		 * 10. A draw of 3 returns 13, a draw of 15 returns 15, so each of 10 to 19 comes out with
		 * equal odds.
		 */
		public int commodityNum()
		{
			int ranNum = 0;
			for(int numCount = 0; numCount < 10; numCount++)
			{ranNum = (randomNum.nextInt(20));}
				if(ranNum < 10)
				{ranNum = ranNum +10;return ranNum;} else
				return ranNum;
		}
	
		static class finishAction extends AbstractAction{
			final commodityRandomizer randomizer;
			static final long serialVersionUID = 1234567890L;
			
			finishAction(commodityRandomizer randomizer)
			{
				this.randomizer = randomizer;
			}
			public void actionPerformed(ActionEvent e) {
				if(e.getSource() == randomizer.finishButton)
				{//finish button for randomization
					try {
						//close the streams
						randomizer.input.close();
						randomizer.output2.close();
					} catch (IOException IO) {
						System.out.println("Error on file close: "+IO.getMessage()+" "+IO.getClass());
					}
					// The current file becomes a backup first, freeing the name
					// market_commodities.ini for the randomized file. A failed rename only prints
					// a message and processing continues.
					boolean success = randomizer.marketCommFileOrig.renameTo(new File("("+randomizer.myCalendar.getTimeInMillis()+")market_commodities.ini.backup"));
					if (!success) {
						// File was not successfully renamed
						System.out.println("File was not succesfully renamed");}
					success = randomizer.marketCommFileNew.renameTo(randomizer.marketCommFileOrig);
					if (!success) {
						// File was not successfully renamed
						System.out.println("File was not succesfully renamed");}
					randomizer.goodsFrame.dispose();
					System.exit(0);
				}
				else
					if(e.getSource() == randomizer.finishBackup)
					{//finish button for backup
						// The restore is a three-step swap: current file to
						// market_commodities.new, backup to market_commodities.ini, then
						// market_commodities.new to the backup's old name, so the replaced file
						// becomes the backup.
						File backupFile = new File(randomizer.myList.getSelectedValue().toString().trim());//<>need to test file integrity
						randomizer.success = randomizer.marketCommFileOrig.renameTo(randomizer.marketCommFileNew);
						if (!randomizer.success) {
							// File was not successfully renamed
							System.out.println("File was not succesfully renamed");}
						randomizer.success = backupFile.renameTo(randomizer.marketCommFileOrig);
						// If the backup cannot take the main name, the current file is moved back
						// to market_commodities.ini. The rename below is still attempted in both
						// cases.
						if (!randomizer.success) {
							// File was not successfully renamed: put the original back
							randomizer.marketCommFileNew.renameTo(randomizer.marketCommFileOrig);
							JOptionPane.showMessageDialog(null, "Error restoring "+backupFile.getName()+"\n"+"Now Exiting",
									"Error", JOptionPane.ERROR_MESSAGE);
							System.out.println("File was not succesfully renamed");}
							randomizer.success = randomizer.marketCommFileNew.renameTo(backupFile);
							randomizer.goodsFrame.dispose();
							if (!randomizer.success) {
								// File was not successfully renamed
								System.out.println("File was not succesfully renamed");}
							randomizer.goodsFrame.dispose();
							System.exit(0);
						
					}else
						if(e.getSource() == randomizer.cancelButton)
						{//cancel button for backup
							randomizer.goodsFrame.dispose();
							System.exit(0);
						}
			}
		}
		
		/**
		 * Copies every line of the reopened file to market_commodities.new and mirrors it into the
		 * right-hand text area. Every line beginning "MarketGood =" is dropped, which covers all
		 * the entries collected earlier. A fresh shuffled run of entries is inserted directly
		 * after each "base =" line.
		 */
		public void randomizeCommodityList() {
			flag = false;
			String myReader = "";
			do{
				try {myReader = input.readLine();}catch(IOException IO){System.out.println("Error");
					JOptionPane.showMessageDialog(null, "Error reading market_commodities.ini: "+IO.getMessage() + "\n"
							+"Now Exiting", "Error", JOptionPane.ERROR_MESSAGE);
					goodsFrame.dispose();
					System.exit(0);};
				if(myReader == null)
				{
					flag = true;
				}
				else if(myReader == "[BaseGood]")
				{
					output2.println(myReader);
					fileTextFixed.append(myReader+"\n");
				}
				else if(myReader.startsWith("MarketGood ="))
				{continue;}
				else if(myReader.startsWith("base ="))
				{
					output2.println(myReader);
					fileTextFixed.append(myReader+"\n");
					commodities();
				}
				else
				{
					output2.println(myReader);
					fileTextFixed.append(myReader+"\n");
					
					continue;
				}
			}while(flag == false);
		}
		
		public void commodities()
		{//the array is the entire shuffled commodity list
			//this function creates commodity entrances then reads along through the commodity array
			String newString = "";
			// The limit is redrawn on every check, and each draw is 10 to 19. Passes 0 to 9 always
			// continue, and the loop stops at the first pass whose draw is not above newCount. If
			// pass 12 draws 11, for example, 12 entries are written, so every base gets 10 to 19.
			for(int newCount = 0; newCount < commodityNum(); newCount++)
			{
				//this block finds the next commodity if it is a duplicate
				newString = commodityArray[commCount];
				// Wraps early so that commodityArray[commCount+1] below is always in range. With
				// length 5, commCount 3 gives 3+1 > 3, so the index returns to 0.
				if((commCount +1) > (commodityArray.length -2))
					commCount = 0;
				// Two entries sharing their first 27 characters count as the same good. The next
				// one is then skipped, so a base does not list it twice in a row.
				if(newString.startsWith(commodityArray[commCount+1].substring(0,27)))
				{	commCount++;
					if(commCount > commodityArray.length -2)
						commCount = 0;
				}	

				//this block writes the commodity line to file
				output2.println(commodityArray[commCount]);
				fileTextFixed.append(commodityArray[commCount]+"\n");
				if(commCount > (commodityArray.length - 2))
					commCount = 0;
				else
					commCount++;
			}
		}
	/**
	 * All work and window setup happen in the constructor.
	 */
	public static void main(String[] args)
	{
		new commodityRandomizer();
	}
}
