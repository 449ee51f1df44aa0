// Replacement for the maker's org.accells.util library, which no registry serves: called members only.
package org.accells.util.constants;

public class AccellsParams {

    public enum NetworkType {
        NETWORK_OTHER("other");

        private final String name;

        NetworkType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
