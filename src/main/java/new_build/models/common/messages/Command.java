package new_build.models.common.messages;

/**
 * Enum to identify commands send by the client
 */
public enum Command {
    //information send to the server
    LOGIN("login"),
    REGISTER("register"),
    SENDMESSAGE("send"),
    CHANGEUSER("changeuser"),
    CHANGEPROFILEPIC("changepic"),
    LOGOUT("logout"),
    ADDGROUP("addgroup"),
    ADDUSER("adduser"),
    REMOVEUSER("removeuser"),
    CHANGEROLE("changerole"),
    UNKNOWN(""),
    ADDPOLL("addpoll"),
    VOTE_POLL("vote"),
    ADDTASK("addtask"),
    CHANGETASK("changetask"),
    GET_ALL_USERS("getallusers");


    //Strings representing the enum values
    private String accordingString;

    /**
     * Constructor of the enum class
     * @param accordingString string representation of the enum
     */
    Command(String accordingString){
        this.accordingString = accordingString;
    }

    /**
     * Get an Array with the enum-values that can be looked up by their CommandString
     * @return Array<Command>
     */
    private static Command[] getAllValues(){
        // Only these values can be looked up by their string; CHANGEPROFILEPIC, ADDUSER and
        // GET_ALL_USERS are not listed, so their strings resolve to UNKNOWN.
        Command[] returnArray = {LOGIN, REGISTER, SENDMESSAGE, CHANGEUSER, LOGOUT, ADDGROUP, REMOVEUSER,CHANGEROLE ,UNKNOWN, ADDPOLL, VOTE_POLL,ADDTASK,CHANGETASK};
        return returnArray;
    }

    /**
     * Get the according enum-value of a CommandString
     * @param s - CommandString
     * @return Command (Unknown as default)
     */
    public static Command getCommandFromString(String s){
        if(s == null)
            return UNKNOWN;
        for(Command c : getAllValues()){
            if(s.equals(c.accordingString))
                return c;
        }
        return UNKNOWN;
    }
}
