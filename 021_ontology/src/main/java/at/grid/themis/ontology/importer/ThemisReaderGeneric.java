/*
 * Holds the header titles and data records of a tabular file, which subclasses fill in
 * readFileImpl. readFile clears both lists and records the file, then calls the subclass reader,
 * then drops records whose cells are all empty.
 */
package at.grid.themis.ontology.importer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/** A base class for the different file reader implementations */
public abstract class ThemisReaderGeneric
{

	ArrayList <String> columnTitles = new ArrayList<String>();
	ArrayList <ArrayList <String>> records = new ArrayList <ArrayList <String>> ();
	
	File file = null;
	
	/**
	 * Does nothing here; readers that support several sheets override it.
	 */
	public void setSheet(int idx)
	{
	}
	
	public ArrayList<String> getHeader()
	{
		return columnTitles;
	}
	
	public ArrayList<ArrayList <String>> getRecords()
	{
		return records;
	}
	
	/**
	 * The lists are cleared before reading so a reused reader never mixes rows from two files.
	 */
	public void readFile(File f) throws IOException
	{
		columnTitles.clear();
		records.clear();
		file = f;
		readFileImpl(f);
		removeEmptyLines();
	}
	
	public File getParentFolder(){
		return file == null ? null : file.getParentFile();
	}
	
	private void removeEmptyLines()
	{
		ArrayList <ArrayList <String>> toBeRemoved = new ArrayList <ArrayList <String>>();
		
		for (ArrayList <String> rec : records)
		{
			boolean empty = true;
			for (String s : rec)
			{
				// A record counts as empty only if every cell is null or ""; a record with no
				// cells is also removed.
				empty = empty && (s== null || "".equals(s));
			}
			
			if (empty) toBeRemoved.add(rec);
		}
		
		for (ArrayList <String> rec : toBeRemoved)
		{
			records.remove(rec);
		}
	}

	public abstract void readFileImpl(File f) throws IOException;
}
