package utils;

import java.util.Objects;

/**
 * A com0com pair of virtual COM ports; used marks a pair that a device is assigned to.
 */
public class ComPair {
    public int com0;
    public int com1;
    public boolean used;

    public ComPair(int com0, int com1) {
        this.com0 = com0;
        this.com1 = com1;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ComPair)) {
            return false;
        }
        ComPair pair = (ComPair) o;
        return com0 == pair.com0 && com1 == pair.com1;
    }

    @Override
    public int hashCode() {
        return Objects.hash(com0, com1);
    }

    @Override
    public String toString() {
        return "COM" + com0 + " - COM" + com1;
    }
}
