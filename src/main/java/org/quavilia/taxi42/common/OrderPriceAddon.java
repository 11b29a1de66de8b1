/*
 * Describes one order price addon by id and name, with flags for driver editing, client editing
 * and denying auto-accept. All fields are set in the constructor and only read afterwards, since
 * there are no setters. The static ids name particular addons: FOREIGN_CAR_ID (100) is deprecated,
 * and NEW_FOREIGN_CAR_ID, PRIORITY_CAR and ON_DATETIME_ID hold 8, 9 and 19.
 */
package org.quavilia.taxi42.common;

public class OrderPriceAddon {    
    @Deprecated
    public final static int FOREIGN_CAR_ID = 100;
    public final static int NEW_FOREIGN_CAR_ID = 8;
    
    public final static int PRIORITY_CAR = 9;
    
    //указание даты и времени подачи авто на заказ
    public final static int ON_DATETIME_ID = 19;

    private int id;
    private String name;
    private boolean driverEditable;
    private boolean clientEditable;
    private boolean denyAutoAccept;
    
    /**
     * The name is stored exactly as passed in origin_name, with no null check.
     */
    public OrderPriceAddon(int id, String origin_name, boolean driverEditable, boolean clientEditable, boolean denyAutoAccept) {
        this.id = id;
        this.name = origin_name;        
        this.driverEditable = driverEditable;
        this.clientEditable = clientEditable;
        this.denyAutoAccept = denyAutoAccept;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isDenyAutoAccept() {
        return denyAutoAccept;
    }

    public boolean isDriverEditable() {
        return driverEditable;
    }

    public boolean isClientEditable() {
        return clientEditable;
    }

}
