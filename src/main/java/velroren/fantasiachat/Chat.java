/*
 * Holds one chat message in the shape Firebase reads and writes. The six-argument constructor
 * fills every field when a message is sent, and the getters expose them for display.
 */
package velroren.fantasiachat;

import java.util.Date;

public class Chat {

    private String cl;
    private String ms;
    private String at;
    private Date dt;
    private String st;
    private String ac;

    /**
     * Needed by dataSnapshot.getValue(Chat.class), which builds the object without arguments.
     */
    public Chat(){}

    public Chat(String cl, String ms, String at, Date dt, String st, String ac) {
        this.cl = cl;
        this.ms = ms;
        this.at = at;
        this.dt = dt;
        this.st = st;
        this.ac = ac;
    }

    public String getAc(){
        return this.ac;
    }

    public String getAt(){
        return this.at;
    }

    public String getCl(){
        return this.cl;
    }

    public Date getDt(){
        return this.dt;
    }

    public String getMs(){
        return this.ms;
    }

    public String getSt(){
        return this.st;
    }

}
