/*
 * Declares one lookup: the types of a content element in one language.
 */
package de.elteren.app;

import java.util.ArrayList;

public interface IDBAdapter {
	public ArrayList<Type> getTypes(Integer contentelement_id, String language);
}
