/*
 * Seven tab colours, each tied to a fixed int code from 0 to 6.
 */
package pl.rs.sip.softphone.model;

public enum TabColor {
    RED(0),
    BLUE(1),
    GREEN(2),
    ORANGE(3),
    PINK(4),
    VIOLET(5),
    GREY(6);

    private int value;
    TabColor(int value) {
        this.value = value;
    }

    /**
     * A linear search by code; any code outside 0 to 6, such as 7, gives null.
     */
    public static TabColor getColor(int tabColor){
        for(TabColor _tabColor: TabColor.values())
            if(tabColor==_tabColor.value)
                return _tabColor;
        return null;
    }

    /**
     * Throws on a null argument.
     */
    public static int getValue(TabColor tabColor){
        return tabColor.value;
    }
}
