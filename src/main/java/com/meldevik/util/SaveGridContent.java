/*
 * Lets the user pick where to save a RowDataTable as a CSV file, then writes the table's view to
 * it as CSV text. createDialog cleans the proposed name with quoteFilename, adds a .csv suffix if
 * it lacks one, shows a save dialog, and writes the file only if the user approves. The private
 * constructor leaves static calls as the only way to use it.
 */
package com.meldevik.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.log4j.Logger;

public class SaveGridContent {
	
	private static final Logger logger = Logger
			.getLogger(RowDataTable.class.getName());
	
	private SaveGridContent() {	
	}
	
		public static String createDialog(String proposedFileName, RowDataTable rowDataTable, JPanel parent) {
			final JFileChooser fileChooser = new JFileChooser();
			FileNameExtensionFilter filter = new FileNameExtensionFilter(
					"CSV File", "csv");
		
			fileChooser.setFileFilter(filter);
			// Example: the proposed name "Q3 report" becomes "Q3_report" and then "Q3_report.csv".
			// A name already ending in ".CSV" keeps its suffix unchanged.
			String quotedFilename = quoteFilename(proposedFileName);
			if (!quotedFilename.endsWith(".csv")
					&& !quotedFilename.endsWith(".CSV")) {
				quotedFilename = quotedFilename + ".csv";
			}
			fileChooser.setSelectedFile(new File(quotedFilename));
			int resultCode = fileChooser.showSaveDialog(parent);
			// Returns the chosen file's bare name, without its path, after writing. Returns null
			// if the user cancels or if writing throws an IOException, which is logged.
			if (resultCode == JFileChooser.APPROVE_OPTION) {
				File chosenFile = fileChooser.getSelectedFile();
				String csv = rowDataTable.getViewCsv();
				try {
					BufferedWriter out = new BufferedWriter(new FileWriter(chosenFile));
					out.write(csv);
					out.flush();
					out.close();
					return chosenFile.getName();
				} catch (IOException ex) {
					logger.warn(RowDataTable.class.getName(), ex);
					return null;
				}
			}
			return null;
		}
		
		/**
		 * Example: "a/b c" becomes "a_b_c", because the slash and the space each become one
		 * underscore.
		 */
		private static String quoteFilename(String fileName) {
			// Create a regex pattern
				String regex = "[^-_.A-Za-z0-9]";  // this will match any char that is not alphanumeric, '-', '_' or '.'
				// Create a Pattern object
				Pattern r = Pattern.compile(regex);
							
				// Now create matcher object.
				Matcher m = r.matcher(fileName);
			
				String quoted = m.replaceAll("_");
				return quoted;		
					
		}
}
