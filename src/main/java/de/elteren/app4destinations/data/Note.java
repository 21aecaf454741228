/*
 * Holds a note made of two texts, an optional date read from the second text, a reference id and
 * four flags, and converts it to and from one semicolon-joined string. getData writes text1,
 * text2, referenceId, then the radio, enabled, editable and removable flags. The string
 * constructor peels those four flags off the end in reverse order and passes the rest to setDatas,
 * which both constructors share. Notes are equal and hashed by id alone, while equalsText compares
 * the text they show.
 */
package de.elteren.app4destinations.data;

import android.text.format.DateUtils;

import de.elteren.app.Constants;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import utils.StringUtils;
import utils.Utils;

public class Note implements Constants, Serializable {
	
	private static final long serialVersionUID = 2L;
	private final String separator = ";";
	
	private boolean isEnabled = false; 
	private Date date = null;
	private String text1 = "";
	private String text2 = "";
	private String referenceId = null;
	private String id;
	private boolean isRemovable;
	private boolean isEditable;
	private boolean isRadio;
	
	public Note(String id, String data) {
		this.id = id;
		// Each step reads the value after the last separator and then cuts it off. From
		// a;b;7;false;true;true;false it reads removable false, editable true, enabled true and
		// radio false, leaving a;b;7 for setDatas.
		int idx = data.lastIndexOf(separator);
		isRemovable = Boolean.parseBoolean(data.substring(idx+1));
		data = data.substring(0, idx);
		
		idx = data.lastIndexOf(separator);
		isEditable = Boolean.parseBoolean(data.substring(idx+1));
		data = data.substring(0, idx);
		
		idx = data.lastIndexOf(separator);
		isEnabled = Boolean.parseBoolean(data.substring(idx+1));
		data = data.substring(0, idx);
	
		idx = data.lastIndexOf(separator);
		isRadio = Boolean.parseBoolean(data.substring(idx+1));
		ArrayList<String> datasList = StringUtils.tokenize(data.substring(0, idx), separator);
		setDatas(datasList.toArray(new String[datasList.size()]));
    }
	
	public Note(String id, boolean isRadio, boolean isEditable, boolean isRemovable, String... datas) {
		this.id = id;
		this.isRadio = isRadio;
		this.isEditable = isEditable;
		this.isRemovable = isRemovable;
		setDatas(datas);
		// The string constructor restores the stored flag, but a new note starts enabled only when
		// setDatas found a date.
		isEnabled = hasDate();
    }
    
    
    /**
     * Fills text1, text2, date and referenceId from up to three values. A shorter array ends the
     * work at the first missing index through the caught exception, leaving the later fields as
     * they were. A non-integer third value leaves referenceId unchanged.
     */
    private void setDatas(String ... datas) {
    	 try {
     		text1 = datas[0] == null ? "" : datas[0];
     		text2 = datas[1] == null ? "" : datas[1];
     		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
     		try {
     			date = sdf.parse(text2);
     		} catch (ParseException e) {
     			// A bare time is read as today at that time, and moves to tomorrow if that is more
     			// than ten minutes in the past. At 18:00 the text 09:30 becomes tomorrow 09:30,
     			// while 17:55 stays today; text that parses neither way leaves the date unset.
     			String dateTime = Utils.date2String(new Date(), "yyyy-MM-dd") + " " + text2;
     			try {
     				date = sdf.parse(dateTime);
     				if (date.getTime() < System.currentTimeMillis() - DateUtils.MINUTE_IN_MILLIS * 10)
     					date = new Date(date.getTime() + DateUtils.DAY_IN_MILLIS);
     			} catch (ParseException e1) {}
     		}
     		
     		// Once a date is known, text2 is rewritten in the full pattern, so getData stores an
     		// absolute date and a reload no longer shifts it by a day.
     		text2 = getText2("yyyy-MM-dd HH:mm");
     		referenceId = Integer.valueOf(datas[2]).toString();
    	 } catch (IndexOutOfBoundsException e) {	
    	 } catch (NumberFormatException e) {
    	 }
    }

	public String getData() {
		StringBuffer sb = new StringBuffer();
		sb.append(text1);
		sb.append(separator);
		sb.append(text2);
		sb.append(separator);
		sb.append(referenceId);
		sb.append(separator);
		sb.append(isRadio());
		sb.append(separator);
		sb.append(isEnabled());
		sb.append(separator);
		sb.append(isEditable());
		sb.append(separator);
		sb.append(isRemovable());
		return sb.toString();
	}
    
	public String getText(String dateTimePattern, String separator) {
		return text1.length() == 0 ? getText2(dateTimePattern) : 
			text2.length() == 0 ? getText1() :
			getText1() + separator + getText2(dateTimePattern);
	}
	
	public String getText1() {
		return text1;
	}
	
	public String getText2(String dateTimePattern) {
		return hasDate() && dateTimePattern != null ? 
				Utils.date2String(date, dateTimePattern) : text2; 
	}
	
	public Date getDate() {
		return date;
	}
	
	public String getReferenceId() {
		return referenceId;
	}
	
	public boolean isEnabled() {
		return isEnabled;
	}
	
	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	public String toString() {
		return "id=" + id + ", text=" + getText(null, " ") + ", referenceId=" + referenceId + 
				", isRadio=" + isRadio + ", isEnabled=" + isEnabled + 
				", isEditable=" + isEditable + ", isRemovable=" + isRemovable;
	}
	
	/**
	 * Only the id counts, and hashCode follows the same rule. Changing the id with setId while a
	 * note sits in a hash-based collection therefore breaks its lookup.
	 */
	public boolean equals(Object o) {
		return (o instanceof Note) ? getId().equals(((Note)o).getId()) : false; 
	}
	
	public int hashCode() {
		return getId().hashCode(); // as equals, by the id
	}
	
	public boolean equalsText(Note o) {
		return getText(null, " ").equals(o.getText(null, " ")); 
	}
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public boolean isEditable() {
		return isEditable;
	}
	
	public void setEditable(boolean isEditable) {
		this.isEditable = isEditable;
	}

	public boolean isRemovable() {
		return isRemovable;
	}

	public void setRemovable(boolean isRemovable) {
		this.isRemovable = isRemovable;
	}

	public boolean isRadio() {
		return isRadio;
	}

	public void setRadio(boolean isRadio) {
		this.isRadio = isRadio;
	}

	public boolean hasDate() {
		return date != null;
	}
}
