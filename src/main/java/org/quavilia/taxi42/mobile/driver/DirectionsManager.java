package org.quavilia.taxi42.mobile.driver;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The driver's saved directions, kept in storage as JSON.
 */
public class DirectionsManager {
	private static final String PREF_DIRECTIONS = "directions";

	private final Storage storage;
	private List<Direction> directions;

	public DirectionsManager(Storage storage) {
		this.storage = storage;
		String json = storage.getString(PREF_DIRECTIONS, null);
		directions = json != null ? new Gson().fromJson(json, new TypeToken<List<Direction>>() {}.getType()) : new ArrayList<>();
	}

	/**
	 * A copy of the held list. Its entries are the held objects, so that an edit made in place to
	 * any of them is kept by updateDirections.
	 */
	public List<Direction> getDirections() {
		return new ArrayList<>(directions);
	}

	public void addDirection(Direction direction) {
		directions.add(direction);
		updateDirections();
	}

	public void removeDirection(Direction direction) {
		directions.remove(direction);
		updateDirections();
	}

	/**
	 * Writes the directions as they are now, including edits made in place.
	 */
	public void updateDirections() {
		storage.putString(PREF_DIRECTIONS, new Gson().toJson(directions));
	}
}
