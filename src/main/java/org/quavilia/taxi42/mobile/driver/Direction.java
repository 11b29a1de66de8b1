package org.quavilia.taxi42.mobile.driver;

import java.util.Objects;

/**
 * An address the driver wants to head for (autodispatch direction). The dialog edits it in place,
 * and a stored one is matched against the one in the server's state by value.
 */
public class Direction {
	private String town;
	private String street;
	private String house;

	public Direction(String town, String street, String house) {
		this.town = town;
		this.street = street;
		this.house = house;
	}

	public String getTown() {
		return town;
	}

	public void setTown(String town) {
		this.town = town;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getHouse() {
		return house;
	}

	public void setHouse(String house) {
		this.house = house;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		Direction d = (Direction) o;
		return Objects.equals(town, d.town) && Objects.equals(street, d.street) && Objects.equals(house, d.house);
	}

	@Override
	public int hashCode() {
		return Objects.hash(town, street, house);
	}

	@Override
	public String toString() {
		return town + ", " + street + ", " + house;
	}
}
