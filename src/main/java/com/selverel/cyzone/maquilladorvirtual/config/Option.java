/*
 * Named entry holding an index that starts at -1 and an initially empty list of integer values.
 */
package com.selverel.cyzone.maquilladorvirtual.config;

import java.util.ArrayList;

public class Option {
        public String name;
        public int index = -1;
        public ArrayList<Integer> values = new ArrayList<Integer>();

        public Option() {
        }

        public Option(String name) {
            this.name = name;
        }
    }
