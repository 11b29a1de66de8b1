/*
 * Mutable, serializable record of one call: pickup and destination as strings and coordinates,
 * timing, pricing, cargo and flag fields, plus an ordered Address list. The copy constructor
 * duplicates every field and rebuilds the address list through addAddress. equals and hashCode use
 * the same set of scalar and string fields and leave out the addresses list, the address strings
 * and all coordinates. The address helpers read the list by position: first element is start, last
 * is finish, anything between is via.
 */
package org.quavilia.taxi42.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.quavilia.taxi42.common.address.Address;

public class DistributedCall implements Serializable {

    private int id = 0;
    private String address = null;
    private String destAddress = null;
    private double lat = 0d;
    private double lon = 0d;
    private double destLat = 0d;
    private double destLon = 0d;
    private String remark = null;
    private boolean isTax = false;
    private boolean isRush = false;
    private boolean isInformation = false;
    private long workDt = 0;
    private int placeId = 0;
    /**
     * Starts at -1 while the other numeric fields without a comment start at 0.
     */
    private double routeDistance = -1d;
    private int price = 0;
    private int overprice = 0;
    private int serviceOverprice = 0;
    private int state = 0;
    private int bonuses = 0;
    private String cargo = null;
    private int cargoTypeId = 0;
    private int cargoCarTypeId = 0;
    private boolean isAutoAccept = false;
    private boolean foreign = false;
    private boolean lightning = false; //Знак молния
    private int arriveDistance = -1; // Обязательная удаленность водиетля


    /**
     * Kept as a plain int; nothing in this class checks it against the CREDIT_MODE ids.
     */
    private int creditMode; // режим списания кредита

    /**
     * List of addresses: the first address is start address, the last is the destination address,
     * other (if exists) are via addresses
     */
    protected List<Address> addresses;


    public DistributedCall() {
    }

    /**
     * Copies every scalar and string field one by one, and throws NullPointerException if call is
     * null. Address objects are shared, not cloned: the new list holds the same references. A
     * source with a null or empty list leaves this copy's list null.
     */
    public DistributedCall(DistributedCall call) {
        this.id = call.id;
        this.remark = call.remark;
        this.isTax = call.isTax;
        this.isRush = call.isRush;
        this.isInformation = call.isInformation;
        this.creditMode = call.creditMode;
        this.workDt = call.workDt;
        this.placeId = call.placeId;
        this.routeDistance = call.routeDistance;
        this.price = call.price;
        this.overprice = call.overprice;
        this.state = call.state;
        this.bonuses = call.bonuses;
        this.cargo = call.cargo;
        this.cargoTypeId = call.cargoTypeId;
        this.cargoCarTypeId = call.cargoCarTypeId;
        this.isAutoAccept = call.isAutoAccept;
        this.serviceOverprice = call.serviceOverprice;
        this.foreign = call.foreign;

        this.address = call.address;
        this.destAddress = call.destAddress;
        this.lat = call.lat;
        this.lon = call.lon;
        this.destLat = call.destLat;
        this.destLon = call.destLon;
        this.lightning = call.lightning;
        this.arriveDistance = call.arriveDistance;
        // Going through addAddress gives the copy its own list, so adding to or removing from one
        // call's list does not change the other's.
        if (call.hasAddresses()) {
            for (Address address : call.getAddresses()) {
                addAddress(address);
            }
        }

    }

    
    /**
     * @return the workDt
     */
    public long getWorkDt() {
        return workDt;
    }

    
    /**
     * @param workDt
     *            the workDt to set
     */
    public void setWorkDt(long workDt) {
        this.workDt = workDt;
    }

    
    /**
     * @return the id
     */
    public int getId() {
        return id;
    }

    
    /**
     * @param id
     *            the id to set
     */
    public void setId(int id) {
        this.id = id;
    }

    
    /**
     * @return the remark
     */
    public String getRemark() {
        return remark;
    }

    
    /**
     * @param remark
     *            the remark to set
     */
    public void setRemark(String remark) {
        this.remark = remark;
    }

    
    /**
     * @return the foreign
     */
    public boolean isForeign() {
        return foreign;
    }

    
    /**
     * @param foreign
     *            the foreign to set
     */
    public void setForeign(boolean foreign) {
        this.foreign = foreign;
    }

    /**
     * @return the isRush
     */
    public boolean isIsRush() {
        // Reads the same field as isRush(); setIsRush and setRush likewise both write that one
        // field.
        return isRush;
    }


    /**
     * @param isRush the isRush to set
     */
    public void setIsRush(boolean isRush) {
        this.isRush = isRush;
    }


    /**
     * @return the creditMode
     */
    public int getCreditMode() {
        return creditMode;
    }


    /**
     * @param creditMode the creditMode to set
     */
    public void setCreditMode(int creditMode) {
        this.creditMode = creditMode;
    }


    /**
     * @return the isTax
     */
    public boolean isTax() {
        return isTax;
    }


    /**
     * @param isTax the isTax to set
     */
    public void setTax(boolean isTax) {
        this.isTax = isTax;
    }


    /**
     * @return the isRush
     */
    public boolean isRush() {
        return isRush;
    }


    /**
     * @param isRush the isRush to set
     */
    public void setRush(boolean isRush) {
        this.isRush = isRush;
    }


    /**
     * @return the placeId
     */
    public int getPlaceId() {
        return placeId;
    }


    /**
     * @param placeId the placeId to set
     */
    public void setPlaceId(int placeId) {
        this.placeId = placeId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means a subclass instance never equals a DistributedCall, even with
        // identical fields.
        if (o == null || getClass() != o.getClass()) return false;

        DistributedCall that = (DistributedCall) o;

        if (getId() != that.getId()) return false;
        if (isTax() != that.isTax()) return false;
        if (isRush() != that.isRush()) return false;
        if (isInformation() != that.isInformation()) return false;
        if (getWorkDt() != that.getWorkDt()) return false;
        if (getPlaceId() != that.getPlaceId()) return false;
        // Double.compare rather than ==, so two NaN distances count as equal while 0.0 and -0.0 do
        // not.
        if (Double.compare(that.getRouteDistance(), getRouteDistance()) != 0) return false;
        if (getPrice() != that.getPrice()) return false;
        if (getOverprice() != that.getOverprice()) return false;
        if (getServiceOverprice() != that.getServiceOverprice()) return false;
        if (getState() != that.getState()) return false;
        if (getBonuses() != that.getBonuses()) return false;
        if (getCargoTypeId() != that.getCargoTypeId()) return false;
        if (getCargoCarTypeId() != that.getCargoCarTypeId()) return false;
        if (isAutoAccept() != that.isAutoAccept()) return false;
        if (isForeign() != that.isForeign()) return false;
        // Null-safe: two null remarks match, a null and a non-null one do not.
        if (getRemark() != null ? !getRemark().equals(that.getRemark()) : that.getRemark() != null)
            return false;
        if (getCreditMode() != that.getCreditMode()) return false;
        if (hasLightning() != that.hasLightning()) return false;
        if (getArriveDistance() != that.getArriveDistance()) return false;
        // Cargo is compared null-safely in the same way as remark.
        return getCargo() != null ? getCargo().equals(that.getCargo()) : that.getCargo() == null;

    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal calls get equal hashes;
        // routeDistance is boxed to a Double, whose hash agrees with the Double.compare test in
        // equals.
        return Objects.hash(getId(), isTax(), isRush(), isInformation(), getWorkDt(), getPlaceId(),
                getRouteDistance(), getPrice(), getOverprice(), getServiceOverprice(), getState(),
                getBonuses(), getCargoTypeId(), getCargoCarTypeId(), isAutoAccept(), isForeign(),
                getRemark(), getCreditMode(), hasLightning(), getArriveDistance(), getCargo());
    }


    /**
     * @return the isInformation
     */
    public boolean isInformation() {
        return isInformation;
    }

    /**
     * @param isInformation the isInformation to set
     */
    public void setInformation(boolean isInformation) {
        this.isInformation = isInformation;
    }

    public double getRouteDistance() {
        return routeDistance;
    }

    public void setRouteDistance(double routeDistance) {
        this.routeDistance = routeDistance;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getBonuses() {
        return bonuses;
    }

    public void setBonuses(int bonuses) {
        this.bonuses = bonuses;
    }

    public String getCargo() {
        return cargo;
    }

    public void setCargo(String cargo) {
        this.cargo = cargo;
    }

    public int getCargoTypeId() {
        return cargoTypeId;
    }

    public void setCargoTypeId(int cargoTypeId) {
        this.cargoTypeId = cargoTypeId;
    }

    public int getCargoCarTypeId() {
        return cargoCarTypeId;
    }

    public void setCargoCarTypeId(int cargoCarTypeId) {
        this.cargoCarTypeId = cargoCarTypeId;
    }

    /**
     * Appends with no separator: remark "a" plus "b" gives "ab". Null or empty input leaves remark
     * untouched, but a whitespace-only string is still appended.
     */
    public void addRemark(String remark) {
        if (remark != null && !("").equals(remark)) {
            // A null current remark counts as empty, so the first append just sets it.
            this.remark = (this.remark == null ? "" : this.remark) + remark;
        }
    }

    public int getOverprice() {
        return overprice;
    }

    public void setOverprice(int overprice) {
        this.overprice = overprice;
    }

    /**
     * Both coordinates must be strictly above zero; the 0,0 defaults give false, and so does any
     * negative latitude or longitude.
     */
    public boolean hasValidCoordinates() {
        return lat > 0 && lon > 0;
    }

	public boolean isAutoAccept() {
		return isAutoAccept;
	}

	public void setAutoAccept(boolean isAutoAccept) {
		this.isAutoAccept = isAutoAccept;
	}
    
    public boolean isOnDateTime() {
    	// True for any positive workDt; the default 0 or a negative value gives false.
    	return workDt > 0;
    }
    
    public boolean hasOverPrice() {
    	// Looks only at overprice; serviceOverprice has no effect here.
    	return overprice > 0;
    }

	public int getServiceOverprice() {
		return serviceOverprice;
	}

	public void setServiceOverprice(int serviceOverprice) {
		this.serviceOverprice = serviceOverprice;
	}
    
    /**
     * Creates the list on first add; null entries and duplicates are appended as given.
     */
    public void addAddress(Address addr) {
        if (addresses == null) {
            addresses = new ArrayList<Address>();
        }
        addresses.add(addr);
    }

    public boolean hasStartAddress() {
        // Needs a non-empty list; a list that was created and later emptied gives false just like
        // a null one.
        return addresses != null && !addresses.isEmpty();
    }

    public Address getStartAddress() {
        if (hasStartAddress()) {
            return addresses.get(0);
        }
        return null;
    }

    public boolean hasFinishAddress() {
        // Needs at least two entries, so a single address is a start but never also a finish, and
        // getFinishAddress then returns null.
        return addresses != null && addresses.size() > 1;
    }

    public Address getFinishAddress() {
        if (hasFinishAddress()) {
            return addresses.get(addresses.size() - 1);
        }
        return null;
    }

    public boolean hasAddresses() {
        // Same test as hasStartAddress; the copy constructor uses it to skip null or empty lists.
        return hasStartAddress();
    }

    public List<Address> getAddresses() {
        // Returns the internal list itself, possibly null; changes made through it alter this
        // call.
        return addresses;
    }

    public boolean hasViaAddresses() {
        // Needs more than two entries: with [A, B, C, D] the via addresses are [B, C], with [A, B,
        // C] just [B], with [A, B] none.
        return hasStartAddress() && addresses.size() > 2;
    }

    public List<Address> getViaAddresses() {
        // subList is a view backed by the internal list, so writes through it change this call,
        // and adding to addresses afterwards makes the view throw ConcurrentModificationException
        // when used.
        return hasViaAddresses() ? addresses.subList(1, addresses.size() - 1) : null;
    }

    public boolean hasRemark() {
        // Whitespace-only remarks count as absent here, although addRemark would still append
        // them.
        return remark != null && !remark.trim().isEmpty();
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        // Independent of the addresses list; setting one does not update the other.
        this.address = address;
    }

    public String getDestAddress() {
        return destAddress;
    }

    public void setDestAddress(String destAddress) {
        this.destAddress = destAddress;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public double getDestLat() {
        return destLat;
    }

    public void setDestLat(double destLat) {
        this.destLat = destLat;
    }

    public double getDestLon() {
        return destLon;
    }

    public void setDestLon(double destLon) {
        this.destLon = destLon;
    }

    public boolean hasLightning() {
        return lightning;
    }

    public void setLightning(boolean lightning) {
        this.lightning = lightning;
    }

    public int getArriveDistance() {
        return arriveDistance;
    }

    public void setArriveDistance(int arriveDistance) {
        this.arriveDistance = arriveDistance;
    }
}
