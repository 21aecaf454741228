/*
 * Turns an element name into a new, empty element object of the matching class and gives it the
 * caller's id. The name is compared by exact, case-sensitive equals with the XML_* constants, and
 * most constructor arguments are null. The type string only reaches the classes that take one. An
 * unknown or null name prints an error line and yields null.
 */
package de.elteren.app;

import de.elteren.app.elements.AbstractContentElement;
import de.elteren.app.elements.Address;
import de.elteren.app.elements.Audio;
import de.elteren.app.elements.Button;
import de.elteren.app.elements.ButtonRow;
import de.elteren.app.elements.Child;
import de.elteren.app.elements.Edge;
import de.elteren.app.elements.Editlist;
import de.elteren.app.elements.Email;
import de.elteren.app.elements.Function;
import de.elteren.app.elements.Gallery;
import de.elteren.app.elements.Group;
import de.elteren.app.elements.Image;
import de.elteren.app.elements.ImageRow;
import de.elteren.app.elements.Input;
import de.elteren.app.elements.Link;
import de.elteren.app.elements.List;
import de.elteren.app.elements.Location;
import de.elteren.app.elements.Map;
import de.elteren.app.elements.Note;
import de.elteren.app.elements.Opening;
import de.elteren.app.elements.POI_Indoor;
import de.elteren.app.elements.POI_Outdoor;
import de.elteren.app.elements.Preferences;
import de.elteren.app.elements.Route;
import de.elteren.app.elements.Routegraph;
import de.elteren.app.elements.Routeguide;
import de.elteren.app.elements.SMS;
import de.elteren.app.elements.Slide;
import de.elteren.app.elements.Telephone;
import de.elteren.app.elements.Text;
import de.elteren.app.elements.Tour;
import de.elteren.app.elements.Track;
import de.elteren.app.elements.Usermap;
import de.elteren.app.elements.Video;
import de.elteren.app.elements.Web;

public class ContentElementFactory implements Constants {
	
	/**
	 * Calling equals on the constant never throws, so a null name matches no branch and falls
	 * through to the error branch. Callers must handle a null result. Only Audio, Button,
	 * Function, Group and Image receive type; Image takes it as its third argument, not its first.
	 */
	public static AbstractContentElement createContentElement(Integer id, String name, String type) {
		AbstractContentElement element = null;
		
		// Every name in Constants.CONTENT_ELEMENTS and FOOTER_ELEMENTS has a branch here. child,
		// edittext, opening, poi_indoor and usermap are handled too, although they are in neither
		// array.
		if (XML_ADDRESS.equals(name))
			element = new Address(null);
		
		else if (XML_AUDIO.equals(name))
			element = new Audio(type, null, null, null, null, null);
		
		else if (XML_BUTTON.equals(name))
			element = new Button(type, null, null, null, null, null, null, null, null, null);
		
		else if (XML_BUTTONROW.equals(name))
			element = new ButtonRow(null);
		
		else if (XML_CHILD.equals(name))
			element = new Child(null);
		
		else if (XML_EDGE.equals(name))
			element = new Edge(null, null);
		
		else if (XML_EDITLIST.equals(name))
			element = new Editlist(null);
		
		else if (XML_EDITTEXT.equals(name)) {
			// The edittext and text branches build the same Text(false, null). Setting the name to
			// "edittext" is the only thing that sets the two apart afterwards.
			element = new Text(false, null);
			element.setName(name);
		}
		
		else if (XML_EMAIL.equals(name))
			element = new Email(null, null, null, null);
		
		else if (XML_FUNCTION.equals(name))
			element = new Function(type, null, null, null, null, null, null, null, null);
		
		else if (XML_GALLERY.equals(name))
			element = new Gallery();
		
		else if (XML_GROUP.equals(name))
			element = new Group(type, null);
		
		else if (XML_IMAGE.equals(name))
			element = new Image(null, null, type);
		
		else if (XML_IMAGEROW.equals(name))
			element = new ImageRow();
		
		else if (XML_INPUT.equals(name))
			element = new Input(null, null, null);
		
		else if (XML_LINK.equals(name))
			element = new Link(null, null, null, null);
		
		else if (XML_LIST.equals(name))
			element = new List(null, null, null, null, null, null, null, null, null);
		
		else if (XML_LOCATION.equals(name))
			element = new Location(null, null);
		
		else if (XML_MAP.equals(name))
			element = new Map(null, null, null, null);
		
		else if (XML_NOTE.equals(name))
			element = new Note(null, null);
		
		else if (XML_OPENING.equals(name))
			element = new Opening(null);
		
		else if (XML_POI_OUTDOOR.equals(name))
			element = new POI_Outdoor(null, null, null, null, null, null, null, null, null);
		
		else if (XML_POI_INDOOR.equals(name))
			element = new POI_Indoor(null, null, null, null, null, null, null, null, null, null);
		
		else if (XML_PREFERENCES.equals(name))
			element = new Preferences();
		
		else if (XML_ROUTE.equals(name))
			element = new Route(null);
		
		else if (XML_ROUTEGRAPH.equals(name))
			element = new Routegraph();
		
		else if (XML_ROUTEGUIDE.equals(name))
			element = new Routeguide(null);
		
		else if (XML_SLIDE.equals(name))
			element = new Slide(null);
		
		else if (XML_SMS.equals(name))
			element = new SMS(null, null, null, null);
		
		else if (XML_TELEPHONE.equals(name))
			element = new Telephone(null, null, null, null);
		
		else if (XML_TEXT.equals(name))
			element = new Text(false, null);
		
		else if (XML_TOUR.equals(name))
			element = new Tour(null);
		
		else if (XML_TRK.equals(name))
			element = new Track(null, null, null);
		
		else if (XML_USERMAP.equals(name))
			element = new Usermap(null, null, null, null, null);
		
		else if (XML_VIDEO.equals(name))
			element = new Video(null, null, null, null, null);
		
		else if (XML_WEB.equals(name))
			element = new Web(null);
		
		else {
			// The method returns here, before setId, because element is still null and the call
			// would throw NullPointerException.
			System.err.println(ERROR_EYECATCHER+"ContentElementFactory.createContentElement(): unknown name: "+name);
			return element;
		}
		
		// The id is passed on as given, so a null id stays null.
		element.setId(id);
		
		return element;
	}
}
