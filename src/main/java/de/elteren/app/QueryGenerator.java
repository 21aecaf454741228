/*
 * Builds SQL text for five tables: preferences, contentelement, contentelement_contentelement
 * (parent-child links with a position), contentelement_type (links from elements to types) and
 * type (a name and value per language). Most methods return a List whose entry 0 is the SQL with ?
 * placeholders; the remaining entries are the parameter values as Strings, in placeholder order,
 * for the caller to bind in that order. getSelectAll returns one String. getValue and
 * getWhereValue format a literal to paste into SQL built elsewhere, so they bind nothing.
 */
package de.elteren.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import utils.StringUtils;

public class QueryGenerator implements Constants {

	// CREATE
	
	public static List<String> getCreateTables() {
		List<String> result = new ArrayList<String>();
		
		// Each DROP comes before its CREATE, so running the list in order empties every table, and
		// the IF NOT EXISTS that follows then always creates the table.
		result.add("DROP TABLE IF EXISTS preferences;");
		result.add("CREATE TABLE IF NOT EXISTS preferences (key varchar(45) NOT NULL, value tinytext, PRIMARY KEY (key));");
		result.add("DROP TABLE IF EXISTS contentelement;");
		result.add("CREATE TABLE IF NOT EXISTS contentelement (id int(11) NOT NULL, name varchar(45) DEFAULT NULL, PRIMARY KEY (id));");
		result.add("DROP TABLE IF EXISTS contentelement_contentelement;");
		// The key (id, parent_id) lets an element have several parents, but appear only once under
		// each; position orders the children of one parent.
		result.add("CREATE TABLE IF NOT EXISTS contentelement_contentelement (id int(11) NOT NULL, parent_id int(11) NOT NULL, position int(10) DEFAULT NULL, PRIMARY KEY (id,parent_id));");
		result.add("DROP TABLE IF EXISTS contentelement_type;");
		result.add("CREATE TABLE IF NOT EXISTS contentelement_type (content_id int(11) NOT NULL, type_id varchar(45) NOT NULL, PRIMARY KEY (content_id,type_id));");
		result.add("DROP TABLE IF EXISTS type;");
		// The key (id, language) with language defaulting to '' lets one type id hold a separate
		// value for each language.
		result.add("CREATE TABLE IF NOT EXISTS type (id int(11) NOT NULL, language varchar(45) NOT NULL DEFAULT '', name varchar(45) NOT NULL, value longtext, PRIMARY KEY (id,language));");
		
		return result;
	}

	// SELECT
	
	public static List<String> getLoadContentElementsQuery(Integer parent_id, Integer id) {
		// Parameters are added in the order of their placeholders, and the SQL is inserted at
		// index 0 last, which shifts them to 1..n. For parent 7 and id 9 the result is [sql, "7",
		// "9"].
		List<String> result = new ArrayList<String>();
		
		StringBuffer query = new StringBuffer("SELECT contentelement.id, contentelement.name FROM contentelement");
		if (parent_id != null) {
			// The join both connects the link rows and keeps only the children of the given
			// parent.
			query.append(" JOIN contentelement_contentelement ON (contentelement.id=contentelement_contentelement.id AND contentelement_contentelement.parent_id=?)");
			result.add(parent_id.toString());
		}
		if (id != null) {
			query.append(" WHERE contentelement.id=?");
			result.add(id.toString());
		}
		// ordering
		if (parent_id != null)
			query.append(" ORDER BY contentelement_contentelement.position;");

		result.add(0, query.toString());
		
		return result;
	}

	/**
	 * parentCount is an int, so it is pasted into the SQL rather than bound. The list holds only
	 * the SQL. With parentCount 2 it returns elements that are parents of three or more children,
	 * those with the most children first.
	 */
	public static List<String> getLoadContentElements4CachingQuery(int parentCount) {
		List<String> result = new ArrayList<String>();
		
		StringBuffer query = new StringBuffer("SELECT contentelement.id, contentelement.name FROM contentelement, contentelement_contentelement");
		query.append(" WHERE contentelement.id=contentelement_contentelement.parent_id");
		query.append(" GROUP BY contentelement.id, contentelement.name");
		query.append(" HAVING count(*)>" + parentCount);
		query.append(" ORDER BY count(*) desc");

		result.add(0, query.toString());
		
		return result;
	}
	
	public static List<String> getLoadTypesQuery(Integer content_id, String language) {
		List<String> result = new ArrayList<String>();
		
		StringBuffer query = new StringBuffer("SELECT type.id, type.name, type.value FROM contentelement_type, type");
		query.append(" WHERE contentelement_type.type_id = type.id");
		if (content_id != null) {
			query.append(" AND contentelement_type.content_id=?");
			result.add(content_id.toString());
		}
		// Types with a null or empty language are language-neutral, so they match whatever
		// language is asked for. The language is always the last parameter.
		query.append(" AND (type.language=? OR type.language IS NULL OR type.language='')");
		result.add(language);

		result.add(0, query.toString());
		
		return result;
	}
	
	public static List<String> getLoadContentElementsTypesQuery(Integer parent_id, Integer id, String language) {
		List<String> result = new ArrayList<String>();
		
		StringBuffer query = new StringBuffer("SELECT contentelement.id, contentelement.name, type.id, type.name, type.value FROM contentelement");
		// The placeholders come in the order parent, language, id. For parent 7, no id and "de"
		// the result is [sql, "7", "de"]. An element with several types yields one row per type,
		// so callers group rows by contentelement.id.
		if (parent_id != null) {
			query.append(" JOIN contentelement_contentelement ON (contentelement.id=contentelement_contentelement.id AND contentelement_contentelement.parent_id=?)");
			result.add(parent_id.toString());
		}
		// LEFT JOIN keeps elements without types in the language: the language is part of the
		// join, so their type columns are null.
		query.append(" LEFT JOIN contentelement_type ON contentelement_type.content_id = contentelement.id");
		query.append(" LEFT JOIN type ON contentelement_type.type_id = type.id");
		query.append(" AND (type.language=? OR type.language IS NULL OR type.language='')");
		result.add(language);
		if (id != null) {
			query.append(" WHERE contentelement.id=?");
			result.add(id.toString());
		}
		// ordering
		if (parent_id != null)
			query.append(" ORDER BY contentelement_contentelement.position;");
		
		result.add(0, query.toString());
		
		return result;
	}

	/**
	 * Each of the eight suffixes from Constants becomes one "type.value LIKE ?" bound to
	 * "%suffix", so "%.png" matches any value that ends in .png.
	 */
	public static List<String> getLoadFileNamesQuery() {
		List<String> result = new ArrayList<String>();
		
		ArrayList<String> filetypes = new ArrayList<String>();
		filetypes.addAll(Arrays.asList(FILETYPES_IMAGE));
		filetypes.addAll(Arrays.asList(FILETYPES_AUDIO));
		filetypes.addAll(Arrays.asList(FILETYPES_VIDEO));
		filetypes.addAll(Arrays.asList(FILETYPES_WEB));

		StringBuffer query = new StringBuffer("SELECT DISTINCT type.value FROM type WHERE");
		query.append("(");
		for (int i=0; i<filetypes.size(); i++) {
			// No " OR " goes before the first condition, so the parentheses hold exactly n-1 ORs.
			query.append(i==0?"":" OR ");
			query.append("type.value LIKE ?");
			result.add("%"+filetypes.get(i));
		}
		query.append(")");

		result.add(0, query.toString());
		
		return result;
	}
	
	public static List<String> getLoadContentelementIdsWithGroupsQuery() {
		List<String> result = new ArrayList<String>();
		
		// The join is on the child's id, so the name filter applies to the children, and count(*)
		// counts children of that name under each parent.
		StringBuffer query = new StringBuffer("SELECT contentelement_contentelement.parent_id, count(*) FROM contentelement, contentelement_contentelement");
		query.append(" WHERE contentelement.id=contentelement_contentelement.id AND contentelement.name=?");
		query.append(" GROUP BY contentelement_contentelement.parent_id");
		query.append(" HAVING count(*)>1");
		query.append(" ORDER BY count(*) desc");

		// The query returns parents with more than one group child, most children first.
		result.add(XML_GROUP);
		result.add(0, query.toString());
		
		return result;
	}

	// SEARCH
	public static List<String> getFindContentElementsQuery(String search, String[] contentnames, String[] types) {
		List<String> result = new ArrayList<String>();
		
		// DISTINCT is needed because an element with several matching types would otherwise be
		// listed once per type. The parameters come in the order contentnames, types, search, and
		// a null or empty array skips its filter. For {"list"}, no types and "bike" the result is
		// [sql, "list", "%bike%"]. A null search is concatenated as "%null%".
		StringBuffer query = new StringBuffer("SELECT DISTINCT contentelement_type.content_id FROM contentelement, contentelement_type, type");
		query.append(" WHERE contentelement.id=contentelement_type.content_id AND contentelement_type.type_id=type.id");
		if (contentnames != null && contentnames.length > 0) {
			query.append(" AND contentelement.name IN (");
			for (int i=0; i<contentnames.length; i++) {
				query.append(i==0?"?":",?");
				result.add(contentnames[i]);
			}
			query.append(")");
		}
		if (types != null && types.length > 0) {
			query.append(" AND type.name IN (");
			for (int i=0; i<types.length; i++) {
				query.append(i==0?"?":",?");
				result.add(types[i]);
			}
			query.append(")");
		}
		query.append(" AND type.value LIKE ?");
		// LIKE search: '%' and '_' in the search text act as wildcards
		result.add("%" + search + "%");
		result.add(0, query.toString());
	
		return result;
	}

	public static List<String> getFindParentContentElementsQuery(List<Integer> ids) {
		List<String> result = new ArrayList<String>();
		
		StringBuffer query = new StringBuffer("SELECT contentelement_contentelement.parent_id FROM contentelement_contentelement");
		// The ids are joined straight into the SQL, not bound, so the list holds only the SQL. A
		// null list gives IN (NULL), which matches no row.
		query.append(" WHERE contentelement_contentelement.id IN (" + (ids == null ? "NULL" : StringUtils.getSeparatedValues(ids, ",")) +  ")");
		result.add(0, query.toString());
	
		return result;
	}

	/**
	 * The columns of type, contentelement and contentelement_type are named explicitly, so their
	 * order is fixed (for type: id, language, name, value). Any other table gets "*", and the
	 * table name is pasted into the SQL unchecked.
	 */
	public static String getSelectAll(String table) {
		String query = "SELECT ";
		
		// XML_TYPE is "type", the same string as the table name.
		if (XML_TYPE.equals(table)) {
			query += table + ".id, ";
			query += table + ".language, ";
			query += table + ".name, ";
			query += table + ".value";
		}
		else if ("contentelement".equals(table)) {
			query += table + ".id, ";
			query += table + ".name";
		}
		else if ("contentelement_type".equals(table)) {
			query += table + ".content_id, ";
			query += table + ".type_id";
		}
		else {
			query += table + ".*";
		}
		
		query += " FROM " + table;
		
		return query;
	}
	
	/**
	 * Formats a value as an SQL literal: null becomes NULL, an Integer is unquoted, and anything
	 * else is cast to String, so other types throw ClassCastException. A quote is doubled, as SQLite
	 * reads it (a backslash escapes nothing there): it's becomes 'it''s'.
	 */
	public static String getValue(Object o) {
		String result = null;
		
		if (o == null) {
			 result = "NULL";
		}
		else if (o instanceof Integer) {
			 result = String.valueOf(o);
		}
		else {
			String escapedString = ((String)o)
					.replace("'", "''");
			result = "'" + escapedString + "'";
		}

		return result;
	}
	
	/**
	 * Returns the operator with its operand. Null gives " IS NULL" because "= NULL" is never true.
	 * A quote is doubled. Only LIKE escapes its wildcards, with the backslash it names in ESCAPE;
	 * backslashes are escaped first so the backslashes added by later replacements are not
	 * doubled. For example, "50%" with like gives " LIKE '%50\%%' ESCAPE '\'".
	 */
	public static String getWhereValue(Object o, boolean like) {
		String result = null;
		
		if (o == null) {
			result = " IS NULL";
		}
		else if (o instanceof Integer) {
			result = " = " + o;
		}
		else {
			String escapedString = ((String)o)
					.replace("'", "''");
			if (like) {
				escapedString = escapedString
					.replace("\\", "\\\\")
					.replace("_", "\\_")
					.replace("%", "\\%");
			}
			// Without like, the wildcard characters are left alone, because = compares them
			// literally.
			result = (like ? " LIKE " : " = ") + "\'" + (like ? "%" : "") + escapedString + (like ? "%" : "") + "\'" + (like ? " ESCAPE '\\'" : "");
		}

		return result;
	}
	
	/**
	 * Plain equality, so "50%" gives " = '50%'" with the % matched literally, and 5 gives " = 5".
	 */
	public static String getWhereValue(Object o) {
		return getWhereValue(o, false);
	}
}
