// Stand-in for Forge's physical side, which no registry here serves.
package net.minecraftforge.api.distmarker;

public enum Dist {
    /**
     * Forge also defines DEDICATED_SERVER; this stub has only CLIENT.
     */
    CLIENT
}
