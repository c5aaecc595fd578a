/*
 * Holds one test step's name, port and size, with empty or zero defaults.
 */
package net.belmetro.android.model;

public class TestStep {

    public String name;
    public int port;
    public int size;

    public TestStep() {
        this.name = "";
        this.port = 0;
        this.size = 0;
    }

}
