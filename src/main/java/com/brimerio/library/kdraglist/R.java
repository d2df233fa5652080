package com.brimerio.library.kdraglist;

/**
 * Library's R.java file
 */
public final class R {
    public static final class id {
        /**
         * Item container whose gravity changes while dragging
         */
        public static final int container = 0x7f0b002c;
        public static final int text = 0x7f0b0057;
        public static final int button = 0x7f0b0082;
    }
    
    public static final class drawable {
        public static final int ic_launcher = 0x7f020023;
    }
    
    
    public static final class layout {
        /**
         * Draggable list item
         */
        public static final int k_draggable_list_item = 0x7f03001b;

    }
    
    public static final class string {
        public static final int k_app_name = 0x7f07010c;
    }    
}
