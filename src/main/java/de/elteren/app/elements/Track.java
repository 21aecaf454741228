package de.elteren.app.elements;

import de.elteren.app.Type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.StringTokenizer;

import utils.StringUtils;
import utils.Utils;

public class Track extends AbstractContentElement {

	private static final long serialVersionUID = -8163077962169864831L;

	/**
	 * A null coordinate becomes the text "null". The trk child holds whitespace-separated
	 * "lon,lat" points.
	 */
	public Track(String tracks, Double longitude, Double latitude) {
		super(null, "trk", null);
		attributes.add(new Type("longitude", "INT", null, String.valueOf(longitude)));
		attributes.add(new Type("latitude", "INT", null, String.valueOf(latitude)));
		childs.add(new Type("trk", "TEXTAREA", null, tracks));
	}

	@Override
	public Collection<String> getPossibleElementNames() {
		return StringUtils.toCollection();
	}

	/**
	 * Points parsed from the "trk" children come first, then this element itself if its own
	 * coordinates resolve.
	 */
	public java.util.List<Track> getTracks() {
		java.util.List<Track> tracks = new ArrayList<>();

		java.util.List<Type> tracksAsText = Utils.getTypesByName(childs, "trk");
		for (Type type : tracksAsText) {
			tracks.addAll(parseTrkAsText(type.getValue()));
		}

		// The super calls bypass the overrides below, which call getTracks() when a property is
		// missing and would otherwise recurse without end.
		try {
			super.getLongitude();
			super.getLatitude();
			tracks.add(this); // if getLongitude() fails before this point we
								// don't add this track point
		} catch (NumberFormatException e) {
			// ignore: we don't have a valid track point to add.
		}

		return tracks;
	}

	/**
	 * Splits on spaces, CR and LF. A point without a latitude is skipped silently, and an
	 * unparsable one is logged and skipped. Values after the second comma are ignored.
	 */
	public static java.util.List<Track> parseTrkAsText(String trackAsText) {
		java.util.List<Track> tracks = new ArrayList<>();
		for (StringTokenizer st = new StringTokenizer(trackAsText.trim(), " \r\n"); st.hasMoreTokens();) {
			String trkPt = st.nextToken();
			try {
				StringTokenizer st2 = new StringTokenizer(trkPt, ",");
				if (st2.hasMoreTokens()) {
					double longitude = Double.parseDouble(st2.nextToken().trim());
					// Rounds to six decimals: 8.1234567 becomes 8.123457. The int cast truncates
					// toward zero, so -8.1234567 gives -8.123456.
					longitude = ((int) ((longitude * 1000000) + 0.5)) / (double) 1000000;
					if (st2.hasMoreTokens()) {
						double latitude = Double.parseDouble(st2.nextToken().trim());
						latitude = ((int) ((latitude * 1000000) + 0.5)) / (double) 1000000;
						tracks.add(new Track(null, longitude, latitude));
					}
				}
			} catch (Exception e) {
				System.err.println("############################ Track.parseTrkAsText(): ignore track point: " + trkPt + ", " + e.getMessage());
			}
		}
		return tracks;
	}

	@Override
	public double getLongitude() throws NumberFormatException {
		double longitude;
		if (getFirstType(true, "longitude") != null) {
			longitude = super.getLongitude(); // use longitude property first
		} else {
			java.util.List<Track> tracks = getTracks(); // use longitude of
														// first track
			if (tracks.size() > 0) {
				longitude = tracks.get(0).getLongitude(); // return the
															// longitude from
															// the "trk" property
															// i.e. from the
															// first child track
															// point.
			} else {
				throw new NumberFormatException("track text is empty or faulty");
			}
		}
		return longitude;
	}

	@Override
	public double getLatitude() throws NumberFormatException {
		double latitude;
		if (getFirstType(true, "latitude") != null) {
			latitude = super.getLatitude(); // use latitude property first
		} else {
			java.util.List<Track> tracks = getTracks(); // use latitude of
														// first track
			if (tracks.size() > 0) {
				latitude = tracks.get(0).getLatitude(); // return the latitude
														// from the "trk"
														// property i.e. from
														// the first child
														// track point.
			} else {
				throw new NumberFormatException("track text is empty or faulty");
			}
		}
		return latitude;
	}
}
