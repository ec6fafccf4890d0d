package new_build.server.control.io;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import new_build.models.common.messages.Command;
import new_build.models.common.messages.Message;
import new_build.models.common.messages.ServerStatus;
import new_build.models.common.polls.Poll;
import new_build.models.common.polls.Vote;
import new_build.models.network_organisation.Connection;
import new_build.models.network_organisation.Group;
import new_build.models.network_organisation.GroupInformation;
import new_build.models.network_organisation.LoginData;
import new_build.models.network_organisation.Pair;
import new_build.models.network_organisation.TeamInfo;
import new_build.models.network_organisation.User;
import new_build.models.network_organisation.UserList;
import new_build.models.network_organisation.UserLogin;
import new_build.models.taskboard.EditTask;
import new_build.models.taskboard.Task;
import new_build.server.constants.PermissionRole;
import new_build.server.control.ServerController;
import new_build.server.control.observation.MessageInputListener;

/**
 * One thread per client connection: it reads messages in a loop, turns each Command into an answer
 * Message, and either returns the answer to its own client or hands it to the controller for
 * delivery to the whole group. As a MessageInputListener it also receives the group broadcasts of
 * other connections.
 */
public class ConnectionProcessor extends Thread implements MessageInputListener {


    //static fields
    //init message that are send according to outcomes of commands
    public static final Message REGISTRATION_FAILED_MESSAGE = new Message(
            Group.DEFAULT_GROUP,
            ServerStatus.REGISTRATION_FAILED,
            ServerController.SYSTEM,
            "registration failed",
            null);

    public static final Message REGISTRATION_SUCCESSFUL_MESSAGE = new Message(
            Group.DEFAULT_GROUP,
            ServerStatus.REGISTRATION_SUCCESSFUL,
            ServerController.SYSTEM,
            "registration successful",
            null);

    public static final Message TASK_NOT_CREATED_MESSAGE = new Message(
            Group.DEFAULT_GROUP,
            ServerStatus.ERR_EXECUTING_COMMAND,
            ServerController.SYSTEM,
            "Task was not created",
            null);

    public static final Message CREDENTIALS_INVALID_MESSAGE = new Message(
            Group.DEFAULT_GROUP,
            ServerStatus.SESSION_EXPIRED,
            ServerController.SYSTEM,
            "credentials invalid",
            null);

    public static final Message PERMISSION_DENIED_MESSAGE = new Message(
            Group.DEFAULT_GROUP,
            ServerStatus.PERMISSION_DENIED,
            ServerController.SYSTEM,
            "permission denied",
            null);

    public static final Message SESSION_EXPIRED_MESSAGE = new Message(
            Group.DEFAULT_GROUP,
            ServerStatus.SESSION_EXPIRED,
            ServerController.SYSTEM,
            "cant log out, not logged in",
            null);

    public static final Message LOGGED_OUT_MESSAGE = new Message(
            Group.DEFAULT_GROUP,
            ServerStatus.LOGOUT_SUCCESSFUL,
            ServerController.SYSTEM,
            "logged out successful",
            null);

    public static final Message ERR_EXECUTING_COMMAND_MESSAGE = new Message(
            Group.DEFAULT_GROUP,
            ServerStatus.ERR_EXECUTING_COMMAND,
            ServerController.SYSTEM,
            "Error executing command!",
            null);

    public static final Message POLL_NOT_FOUND_MESSAGE = new Message(
            Group.DEFAULT_GROUP,
            ServerStatus.ERR_EXECUTING_COMMAND,
            ServerController.SYSTEM,
            "Couldn't find the Poll you voted for.",
            null);

    //instance fields
    private Connection assignedConnection;
    private UserLogin loggedInUser; //current user that is logged into his session in the connection of this processor
    private ServerController assignedController; //the servercontroller that handles the instance of this thread
    private boolean keepConnection; //whether or not the listenToMessages() loop should keep running

    /**
     * Same header and text as CREDENTIALS_INVALID_MESSAGE. Both answer a failed credential check
     * with SESSION_EXPIRED.
     */
    private static final Message FALSE_CREDENTIALS_MESSAGE = new Message(
            Group.DEFAULT_GROUP,
            ServerStatus.SESSION_EXPIRED,
            ServerController.SYSTEM,
            "credentials invalid",
            null);

    //constructor
    public ConnectionProcessor(Connection assignedConnection, ServerController assignedController){
        this.assignedConnection = assignedConnection;
        this.assignedController = assignedController;
        this.keepConnection = true;
    }

    //observation pattern methodes

    public void sendInformation(Message message){
        try {
            System.out.println("sending information " + message.getControlHeader());
            assignedConnection.sendMessage(message); //send message to client
            // This runs after the send, so a member who is being removed still receives the
            // MEMBER_LEFT notice before this listener is detached from the team.
            removeSelfIfMemberLeft(message);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void removeSelfIfMemberLeft(Message message){
        //if the member leaves the team under its groupname, he wont receive the team object again, so we also remove the
        //listener object from the team so the team grows empty after a while aswell
        //(a member set to role NONE leaves with a user-role pair)
        Object leftUser = message.getExtension() instanceof Pair ? ((Pair) message.getExtension()).getA() : message.getExtension();
        // The header is checked first, so equals is only reached for MEMBER_LEFT. Both MEMBER_LEFT
        // builders in this class always set an extension.
        if (message.getControlHeader() == ServerStatus.MEMBER_LEFT && leftUser.equals(loggedInUser))  {
            removeSelf(message.getGroup());
        }

    }

    /**
     * Null before a successful LOGIN and again after logout.
     */
    public User listeningUser(){
        return loggedInUser;
    }

    //setter
    public void setUser(UserLogin u){this.loggedInUser = u;}

    private void listenToMessages() {
        // The loop stops when the client disconnects, when a read fails, or when the server stops.
        // The server flag is only checked before each read.
        while(getKeepConnection()) { //loop while the server or the client wants the connection to be kept alive
            try {
                Message m = assignedConnection.getNextMessage(); //retrieve message from client
                if (m == null) {

                   keepConnection = false;  //close connection on client disconnect
                } else processMessage(m);  //process message if received message not null
            } catch (IOException e) {
                e.printStackTrace();
                keepConnection = false; //a stream that failed to read stays unreadable
            } catch (ClassNotFoundException e) {
                // An object of an unknown class is skipped and the loop reads the next message.
                e.printStackTrace();
            }
        }
        // Reached on every exit from the loop, so logout and removal from the controller happen
        // exactly here for a normal end.
        closeConnection(); //close connection (with one of the above cases was fullfilled)
    }

    private boolean getKeepConnection() {
        return keepConnection && assignedController.serverShouldRun();
    }

    public void closeConnection(){
        keepConnection = false; //set behaviour of this ConnectionProcessor to non-keepalive
        logout(); //log out current user
        assignedController.removeConnection(this); //remove this thread from the ServerController's list of active threads
        System.out.println("Connection closed");
    }

   private void processMessage(Message message){
        // Any header that is not a Command ends the connection. Because message is non-null here,
        // the handler never returns a null answer.
        if (message != null && message.getControlHeaderType() == Command.class) {  //if the message is not null and the header is a Command
            if(message.hasExtension())
                System.out.println("Extension is instance of " + message.getExtension().getType().getName());

            Message answer = handleCommandAndReturnMessage(message); //handle the command stored in the messages ControlHeader
            selectListenersToSendTo(answer); //deliver the answer according to its ServerStatus

        } else {
            logout();
            closeConnection(); //close connection if client is behaving improperly (eg not using command headers, or a illegal command
        }
    }

    private void selectListenersToSendTo(Message answer) {
        // Group broadcasts: NEW_MESSAGE, MEMBER_JOINED, MEMBER_LEFT, ROLE_CHANGED, POLL_CREATED,
        // POLL_FINISHED, VOTE_SUCCESSFUL, TASK_ADDED and TASK_CHANGED. Every other status,
        // including those that fall to default, goes only to this connection's client.
        switch ((ServerStatus) answer.getControlHeader()){ //make a switch case on the control header of the answer to proper message delivery

            case NEW_MESSAGE:
                assignedController.notifyObservers(answer); //let the observation manager notify all listeners and clients that are registered in this messages group
                break;

            case SESSION_EXPIRED:
                sendInformation(answer); //send the answer only to the client of this connection
                break;

            case LOGIN_SUCCESSFUL:
                sendInformation(answer);
                break;

            case LOGIN_FAILED:
                sendInformation(answer);
                break;

            case LOGOUT_SUCCESSFUL:
                sendInformation(answer);
                break;

            case COMMAND_UNKNOWN:
                sendInformation(answer);
                break;

            case PERMISSION_DENIED:
                sendInformation(answer);
                break;

            case REGISTRATION_FAILED:
                sendInformation(answer);
                break;

            case REGISTRATION_SUCCESSFUL:
                sendInformation(answer);
                break;

            case MEMBER_JOINED:
                assignedController.notifyObservers(answer);
                break;

            case MEMBER_LEFT:
                assignedController.notifyObservers(answer);
                break;

            case ROLE_CHANGED:
                assignedController.notifyObservers(answer);
                break;

            case POLL_CREATED:
                 assignedController.notifyObservers(answer);
                 break;

            case POLL_FINISHED:
                assignedController.notifyObservers(answer);
                break;

            case VOTE_SUCCESSFUL:
                 assignedController.notifyObservers(answer);
                 break;

            case VOTE_FAILED:
                sendInformation(answer);
                break;

            case TASK_ADDED:
                assignedController.notifyObservers(answer);
                break;
            case TASK_CHANGED:
                assignedController.notifyObservers(answer);
                break;


            case PROFILE_CHANGE_SUCCESSFUL:
                sendInformation(answer);
                break;

            case ERR_EXECUTING_COMMAND:
                sendInformation(answer);
                break;

            // Covers statuses not listed, such as USERLIST_SEND and GROUP_CREATED, which therefore
            // reach only the requesting client.
            default:
                sendInformation(answer);
                break;
        }
    }



    public void run(){
       listenToMessages(); //start the loop
    }

    private void removeSelf(Group groupToRemoveIn){
         assignedController.getTeamFromGroup(groupToRemoveIn).removeListener(this); //remove this thread from the observation manager
    }

    //command handling

    public Message handleCommandAndReturnMessage(Message m){

        //if the message is invalid, dont further process
        if(messageInvalid(m))
            return null;

        //print some info about the command to the commandline
        printServerTerminalInfo(m);

        //handle the different commands according to the given ControlHeader
        //each handleCommand-method returns a fitting message
        switch ((Command) m.getControlHeader()){

            case LOGIN:
                return handleLoginCommand(m);

            case CHANGEUSER:
                return handleChangeUserCommand(m);

            case CHANGEPROFILEPIC:
                return ERR_EXECUTING_COMMAND_MESSAGE;

            case LOGOUT:
                return handleLogoutCommand();

            case REGISTER:
                return handleRegisterCommand(m);

            case SENDMESSAGE:
                return handleSendMessageCommand(m);

            case ADDGROUP:
               return handleAddGroupCommand(m);

            case ADDUSER:
               return handleAddUserCommand(m);

            case REMOVEUSER:
                return handleRemoveUserCommand(m);

            case CHANGEROLE:
                return handleChangeRoleCommand(m);

            case ADDPOLL:
                return handleAddPollCommand(m);

            case VOTE_POLL:
                return handleVotePollCommand(m);

            case ADDTASK:
                return handleAddTaskCommand(m);
            case CHANGETASK:
                return handleChangeTaskCommand(m);
            case UNKNOWN:
                return returnCommandUnknownMessage();

            case GET_ALL_USERS:
                return getAllUsersOnServer(m);

            default:
                return returnCommandUnknownMessage(); //return information about the unknown command (Server belives client is behaving improperly)
        }
    }

    //send a message with all users of the server together with their role in the messages group
    private Message getAllUsersOnServer(Message message) {
        UserLogin user =(UserLogin) message.getSendingUser(); //get Credentials
        // Listing all users needs admin rights in the group named in the message, not just any
        // membership.
        if (validateCredentials(user) && assignedController.getRightsInGroup(user,message.getGroup()).hasAdminRights() ) { //if user has admin rights in group, retrieve users


            Set<UserLogin> userList = assignedController.getAllUsers(); //get all users in the list from serverController
            List<Pair<User,PermissionRole>> usersWithRole = new ArrayList<>();

            for (User u: userList) { //pair every user with his role in the group
                // Each user is paired with the role returned for the message's group, so users
                // outside the group appear with whatever role the controller reports for them.
                Pair<User,PermissionRole> userWithRole = new Pair<>(u, assignedController.getRightsInGroup(u,message.getGroup()) );
                usersWithRole.add(userWithRole);
            }

            UserList listToReturn = new UserList(usersWithRole);
            return createUserListReturnMessage(listToReturn);

        } else return PERMISSION_DENIED_MESSAGE;

    }

    private Message createUserListReturnMessage(UserList listToReturn) {
        return new Message(
                Group.DEFAULT_GROUP,
                ServerStatus.USERLIST_SEND,
                ServerController.SYSTEM,
                "send all users",
                listToReturn
        );
    }


    //login command handling

    private Message handleLoginCommand(Message m) {

        // The content must be "username password" separated by one space. For example, "alice
        // secret" gives two parts and proceeds. "alice my pw" gives three parts and fails, as does
        // a doubled space.
        String[] credentials = m.getContent().split(" ");
        //if there is no current in a connection logged in user, and the value is credentials as expected
        if (credentials.length == 2 && loggedInUser == null) { //split the content of the message into a username and password array
            //check for exisiting account against stored info on server
            UserLogin loginTry = assignedController.validateLogin(credentials[0], credentials[1]);
            //check if login was valid or not

            if(loginSuccessful(loginTry)){
                LoginData loginData = makeLoginUpdates(loginTry);
              return new Message(
                      Group.DEFAULT_GROUP,
                      ServerStatus.LOGIN_SUCCESSFUL,
                      loginTry,
                      "login successful",
                      loginData); //the successful extension is a loginData object
            }
        }
        // A failed login answer carries no sender and no extension.
        return new Message(Group.DEFAULT_GROUP, ServerStatus.LOGIN_FAILED, null, "login failed", null);
    }

    private boolean loginSuccessful(UserLogin loginTry) {
        return loginTry != null;
    }

    private LoginData makeLoginUpdates(UserLogin loginTry) {
        LoginData loginData = assignedController.getLoginUpdates(loginTry);
        // From here on, validateCredentials compares every command's sender against this login.
        loggedInUser = loginTry;
        assignedController.addUserListener(loginTry, this);
        return loginData;
    }

    //changeUser command handling

    private Message handleChangeUserCommand(Message m) {
        if(!validateCredentials(m.getSendingUser())){return FALSE_CREDENTIALS_MESSAGE;} //check credentials
        else return handleUserChange(m);
    }

    //logout command handling

    private Message handleLogoutCommand() {

        // Logging out without a login on this connection answers SESSION_EXPIRED and changes
        // nothing.
        if(loggedInUser == null) return SESSION_EXPIRED_MESSAGE;
        else {
            logout();
            return LOGGED_OUT_MESSAGE;
        }
    }


    //register command handling

    private Message handleRegisterCommand(Message m) {
        System.out.println("registration  incoming...");
        // Registration does not require a login on this connection.
        if(hasWrongExtension(m, UserLogin.class)) {
            return getErrorMessage("no user send"); //if no userlogin object for registration was send
        }
        else if (assignedController.userRegistered((UserLogin) m.getExtension()) ) {
            return getErrorMessage("user already exists");//if the userlogin object send exists on server already, return a error message

        } else if (assignedController.addUser((UserLogin) m.getExtension(),this)) {

            System.out.println("successful registration");
            return REGISTRATION_SUCCESSFUL_MESSAGE;

        } else return getErrorMessage("unsuccessful registration");
    }

        //send message command handling

    private Message handleSendMessageCommand(Message m) {
        //if credentials are invalid, return a credentials invalid message
        if (!validateCredentials(m.getSendingUser())) return FALSE_CREDENTIALS_MESSAGE;

        else {

        //if has user rights, return a new message for the group so the listeners can distinct between actions/commands
                if (hasUserRights(m)) {
                    System.out.println("message send successfully");
                    // This answer is broadcast to every listener of the group, so the sender is
                    // passed through removePassword() first.
                    return new Message(m.getGroup(),
                            ServerStatus.NEW_MESSAGE, ((UserLogin) m.getSendingUser()).removePassword(),
                            m.getContent(),
                            m.getExtension());
                }
        //if the sender has no user rights in the group, return a permission denied message
        //this message should never be send to used, only to notify owner of connection about its unvalid behaviour
               return new Message(
                       Group.DEFAULT_GROUP,
                       ServerStatus.PERMISSION_DENIED,
                       ServerController.SYSTEM,
                       "credentials invalid",
                       null);
            }
    }

//add group command handling
    private Message handleAddGroupCommand(Message m) {
        //validate credentials of sender
        if (!validateCredentials(m.getSendingUser())) return new Message(Group.DEFAULT_GROUP,
                ServerStatus.SESSION_EXPIRED,
                ServerController.SYSTEM,
                "credentials invalid",
                null);
        //if content is missing or the group name already exists, return an error message
        else if (m.getContent().equals("") || groupNameExists(m.getContent())) return ERR_EXECUTING_COMMAND_MESSAGE;
        else {
        // An empty name or a name already used by any team is rejected. Names are compared
        // case-sensitively.
        Group g =  createNewGroupWithMessage(m);
        return getGroupCreatedMessage(m, g);

        }
    }

    private boolean groupNameExists(String content) {
        return assignedController.getTeamMap().keySet().stream().anyMatch(g -> g.getName().equals(content));
    }


//addUser Command handling

    private Message handleAddUserCommand(Message m) {

        //validate credentials of sender
        if (!validateCredentials(m.getSendingUser())) return SESSION_EXPIRED_MESSAGE;
        //if there is no User object as extension return a error message with info
        else if(m.getExtension() == null || !(m.getExtension() instanceof User)) return getErrorMessage("no user send with command");
        //check if sending user has teamleader permissions
        else if(hasTeamLeaderRights(m)) {
            //allowed sending user, so we can get the User obj from the extension
            User joiningUser = (User) m.getExtension();

            //add user with lowest role (USER)
            //(the userLogin information was given in the REGISTRATION step, so we dont need to check the suers credentials)
            assignedController.getTeamMap().get(m.getGroup()).getRoleMap().put(joiningUser,PermissionRole.USER );
            //the groups a user gets at login come from the user's group list
            if (!assignedController.getGroupsOfUser(joiningUser).contains(m.getGroup())) assignedController.getGroupsOfUser(joiningUser).add(m.getGroup());
            return getUserJoinedMessage(m, joiningUser);
        }

        //if sender has nor teamleader rights return a permission denied command
        else return PERMISSION_DENIED_MESSAGE;
    }


//removeUser command handing

    private Message handleRemoveUserCommand(Message m) {
        //validate the userLogin that has send the command, if not possitive, return a message with error data
        if (!validateCredentials(m.getSendingUser())) {
            return new Message(Group.DEFAULT_GROUP,
                    ServerStatus.SESSION_EXPIRED,
                    ServerController.SYSTEM,
                    "credentials invalid",
                    null);

            //if there is no User object as extension return a error message with info
        } else if (m.getExtension() == null || !(m.getExtension() instanceof User))
            return getErrorMessage("no user send in message");
        //if the sender of the command has teamleader rights in the group given in the message
        else if (hasTeamLeaderRights(m)) {
            //remove flagged user in the roleMap of the server
            assignedController.getTeamMap().get(m.getGroup()).getRoleMap().remove(m.getExtension());
            assignedController.getGroupsOfUser((User) m.getExtension()).remove(m.getGroup());

            //notify the group that the given user left
           return getUserLeftMessage(m);

        //if the sender has no leader rights return a permission denied message
        } else return PERMISSION_DENIED_MESSAGE;


    }



    private Message handleChangeRoleCommand(Message m) {

        //validate the userLogin that has send the command, if not possitive, return a message with error data
        if(!validateCredentials(m.getSendingUser())){
            return new Message(Group.DEFAULT_GROUP,
                    ServerStatus.SESSION_EXPIRED,
                    ServerController.SYSTEM,
                    "credentials invalid",
                    null);

            //if possitive and the message is valid, send the new pair
        } else if(!isExtensionPair(m)) return getErrorMessage("no Role-Pair send with Command"); //return info what was missing
        //if the sending user hasnt admin rights in the group, return permission denied
        else if (!assignedController.getRightsInGroup(m.getSendingUser(), m.getGroup()).hasAdminRights()) return PERMISSION_DENIED_MESSAGE;
        else  //if the user has admin rights, try to change the user and return the message according to the some logic
            return tryRoleChangeAndReturnMessage(m);
    }

    private Message tryRoleChangeAndReturnMessage(Message m) {
        //get the user and the role that should be set in the pair
        Pair changeData = (Pair)m.getExtension();
        User userToChange = (User) changeData.getA();
        PermissionRole roleToSet = (PermissionRole) changeData.getB();

        //a change to ADMIN or OWNER is not allowed
        if (isChangeToAdminOrHigher(roleToSet)) return PERMISSION_DENIED_MESSAGE;
        //change role in hashmap in server
        assignedController.getTeamMap().get(m.getGroup()).getRoleMap().put(userToChange, roleToSet);
        return getRoleChangedMessage(m, userToChange, roleToSet);
    }

    //creates a fitting message depending on if a user left (role none) or his role changed

    private Message getRoleChangedMessage(Message m, User userToChange, PermissionRole roleToSet) {
        //create the pair to add to the send message
        Pair<User, PermissionRole> returnPair = new Pair<>(userToChange, roleToSet);
        //if the kicked user has permission none, flag that as MEMBER_LEFT, otherwise use ROLE_CHANGED
        if (roleToSet == PermissionRole.NONE) {
            return new Message(m.getGroup(),
                    ServerStatus.MEMBER_LEFT,
                    ServerController.SYSTEM,
                    "User "+ userToChange.getFirstName() +" "+ userToChange.getLastName()+" left",
                    returnPair);
        } else return new Message(m.getGroup(),
                ServerStatus.ROLE_CHANGED,
                ServerController.SYSTEM,
                "userrole of "+userToChange.getUserName()+" changed to "+roleToSet,
                returnPair);
    }


    //add poll command
    private Message handleAddPollCommand(Message m) {

        // Declared final so the anonymous TimerTask below can cancel it.
        final Timer pollFinishTimer;

        if (!validateCredentials(m.getSendingUser())) return CREDENTIALS_INVALID_MESSAGE;
        else if (hasWrongExtension(m, Poll.class)) return getErrorMessage("no poll send with message");

        else if (!hasUserRights(m)) return PERMISSION_DENIED_MESSAGE;

        else { //has user rights and extension all fine, so far
            Poll createdPoll = createPollFromExtension(m);
            // Null here means the poll's expiring date already lies in the past.
            if (createdPoll == null) return ERR_EXECUTING_COMMAND_MESSAGE;
            else {
                Group pollsGroup = m.getGroup();
                pollFinishTimer = new Timer();

                //finish the poll when its expiring date is reached
                Date expiringDate = new Date(createdPoll.getExpiringDate().getTime());
                // Each poll gets its own Timer, and with it its own thread. The task holds the
                // same poll object, so the ID assigned after scheduling is the one seen when
                // finishPoll runs.
                pollFinishTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        assignedController.finishPoll(m.getGroup(),createdPoll);
                        pollFinishTimer.cancel(); //the timer's thread ends with its only task
                    }
                }, expiringDate);

                // The poll takes the counter value after the increment. For example, with
                // maxPollID at 4 the new poll gets ID 5, and the lookup below searches for 5.
                ServerController.maxPollID++;
                createdPoll.setId(ServerController.maxPollID);

                assignedController.getTeamFromGroup(pollsGroup).addPoll(createdPoll);


               Optional<Poll> toSendPoll = assignedController.getTeamMap().get(m.getGroup()).getPolls().stream().filter(p-> p.getPollID() == ServerController.maxPollID).findFirst();
               //the poll is always contained in the PollList, so the else statement will never execute
               if (toSendPoll.isPresent()) {
                   return getPollCreatedMessage(m,toSendPoll.get());
               } else {

                   return POLL_NOT_FOUND_MESSAGE;
               }

            }

        }
    }

    private Message getPollCreatedMessage(Message m,Poll createdPoll) {
        return new Message(m.getGroup(),
                ServerStatus.POLL_CREATED,
                ServerController.SYSTEM,
                "Poll created",
                createdPoll);
    }



    private Poll createPollFromExtension(Message m) {
        Poll createdPoll = (Poll) m.getExtension();

        // Only a date strictly before now is rejected; a date equal to now is accepted.
        if (createdPoll.getExpiringDate().before(Date.from(Instant.now()))) return null;
        else return createdPoll;

    }


    //vote Poll command
    private Message handleVotePollCommand(Message m) {

        if (!validateCredentials(m.getSendingUser())) return FALSE_CREDENTIALS_MESSAGE;
        else if (hasWrongExtension(m, Vote.class)) return getErrorMessage("no vote send with message");
        else {
            Vote votedVote = (Vote) m.getExtension();

            // The poll is looked up only among the polls of the message's group, so a poll ID from
            // another group is not found.
            Optional<Poll> votedPoll = assignedController.getTeamMap().get(m.getGroup()).getPolls().stream().filter(p-> p.getPollID() == votedVote.getPollVotedIn()).findFirst();
            //get the Poll the vote was send to
            //local variable to test safely if the poll id of the poll and the pollid given in the vote are equal
            boolean correctPoll = votedPoll.isPresent() && votedPoll.get().getPollID() == votedVote.getPollVotedIn();

            //check if user has user rights in group of poll
            if (!hasUserRights(m)) return PERMISSION_DENIED_MESSAGE;
            else if (votedPoll.isPresent() ) {

                 //check if the poll with the pollID was found and isnt complete
                if(correctPoll && votedPoll.get().getIsRunning()) { //safetycheck
                    return makeDataChangesAndReturnVoteSuccessfulMessage(m); //make data changes and return the vote successful message
                } else return ERR_EXECUTING_COMMAND_MESSAGE; //if the pollID below to a already complete poll in the list return error command message
            } else return ERR_EXECUTING_COMMAND_MESSAGE;//if couldnt find pollID in list, return error command message
              }

    }

    private Message makeDataChangesAndReturnVoteSuccessfulMessage(Message m) {
        Vote v = (Vote) m.getExtension();
        // The vote is recorded under this connection's logged-in user, which validateCredentials
        // has already matched to the sender by name and password.
        assignedController.getTeamFromGroup(m.getGroup()).addVoteAndStopIfFull(loggedInUser.removePassword(), v);
        return getVoteSuccessfulMessage(m, v);
    }

    private Message getVoteSuccessfulMessage(Message m, Vote v) {
        return new Message(m.getGroup(),
                ServerStatus.VOTE_SUCCESSFUL,
                ((UserLogin) m.getSendingUser()).removePassword(), //the message goes to the whole group
                "vote added successfully",
                v); //extension is vote with vote field updated by the team method
    }


    private Message handleAddTaskCommand(Message m) {
        if (!validateCredentials(m.getSendingUser())) return CREDENTIALS_INVALID_MESSAGE;
        if (m.getExtension() == null) {
            System.out.println("Task not created - Extension not found");
            return TASK_NOT_CREATED_MESSAGE;
        }
        Task newTask = (Task)m.getExtension();
        // The ID is taken before the group and rights checks. A rejected command therefore still
        // uses up a number: with maxTaskID at 7, a refused add followed by a successful one yields
        // task 9.
        ServerController.maxTaskID++;
        newTask.setTaskID(ServerController.maxTaskID);
        System.out.println(m.getGroup().getName());
        if(assignedController.getTeamFromGroup(m.getGroup()) == null){
            System.out.println("Task not created - Group not found!");
            return TASK_NOT_CREATED_MESSAGE;
        }
        if (!hasUserRights(m)) return PERMISSION_DENIED_MESSAGE;
        assignedController.getTeamFromGroup(m.getGroup()).addTask(newTask);
        return getTaskAddedMessage(m, newTask);
    }

    private Message getTaskAddedMessage(Message m, Task addedTask) {
        return new Message(m.getGroup(),
                ServerStatus.TASK_ADDED,
                ServerController.SYSTEM,
                "Task has been added",
                addedTask);
    }

    private Message handleChangeTaskCommand(Message m) {
        if (!validateCredentials(m.getSendingUser())) return CREDENTIALS_INVALID_MESSAGE;
        if (m.getExtension() == null) {
            return ERR_EXECUTING_COMMAND_MESSAGE;
        }
        if (!hasUserRights(m)) return PERMISSION_DENIED_MESSAGE;
        TeamInfo team = assignedController.getTeamFromGroup(m.getGroup());
        // The task is looked up by the EditTask's ID within the message's group only.
        Task task = team.getTaskbyID(((EditTask) m.getExtension()).getTaskID());
        if (task == null) return ERR_EXECUTING_COMMAND_MESSAGE;
        int taskID = task.getTaskID();
        //fully qualified, since the simple name State would resolve to Thread.State
        new_build.models.taskboard.State state = ((EditTask)m.getExtension()).getState();
        // A task assigned to someone else may be changed only by a teamleader. The empty branch
        // means "allowed, continue".
        if(task.getUser() != null && task.getUser().getID() != m.getSendingUser().getID()) {
            if(assignedController.getRightsInGroup(m.getSendingUser(),m.getGroup()).hasTeamleaderRights()) {
            } else{
                return PERMISSION_DENIED_MESSAGE;
            }
        }
        new_build.models.taskboard.State currentState = task.getState();
        // Tasks still in state CREATED may be changed only by a teamleader, whoever they are
        // assigned to.
        if(currentState.name().equals("CREATED")){
            if(assignedController.getRightsInGroup(m.getSendingUser(),m.getGroup()).hasTeamleaderRights()){
            }else{
                return PERMISSION_DENIED_MESSAGE;
            }
        }

        // If the EditTask carries both a state and a user, only the state is changed; the user is
        // applied only when no state is given.
        if(state != null) {
            team.changeTaskState(task, state);
        }else{
            if (((EditTask) m.getExtension()).getUser() != null) {
                team.changeTaskUser(task, ((EditTask) m.getExtension()).getUser());
            } else{
                return ERR_EXECUTING_COMMAND_MESSAGE;
            }
        }
        // The task is read again after the change so the broadcast shows the team's current entry.
        Task changedTask = team.getTaskbyID(taskID);
        System.out.println(changedTask.getTaskID() + " " + changedTask.getState().name());
        return new Message(m.getGroup(),
                ServerStatus.TASK_CHANGED,
                ServerController.SYSTEM,
                "Task changed!",
                changedTask);
    }

//command unknown handling

    private Message returnCommandUnknownMessage() {
        return new Message(Group.DEFAULT_GROUP,
                ServerStatus.COMMAND_UNKNOWN,
                ServerController.SYSTEM, //since the message is from the server, and has official information, the sender must be the SYSTEM userlogin
                "unknown command",
                null);
    }


    //helper methods

    //acknowledges rights in group to assist task-specific methodes
    private boolean hasUserRights(Message m) {
        return assignedController.getRightsInGroup(m.getSendingUser(), m.getGroup()).hasUserRights();
    }


    private Message getErrorMessage(String content) {
        return new Message(
                Group.DEFAULT_GROUP,
                ServerStatus.ERR_EXECUTING_COMMAND,
                ServerController.SYSTEM,
                content,
                null
        );
    }

    //acknowledges giving the role admin or owner

    private boolean isChangeToAdminOrHigher(PermissionRole roleToSet) {
        return roleToSet.equals(PermissionRole.ADMIN) || roleToSet.equals(PermissionRole.OWNER);
    }

    //acknowledges specific teamleader_rights to add users to team

    private boolean hasTeamLeaderRights(Message m) {
        return assignedController.getRightsInGroup(m.getSendingUser(), m.getGroup()).hasTeamleaderRights();
    }

    //checks if extension exists and is pair instances

    private boolean isExtensionPair(Message m) {

        boolean isPair = !hasWrongExtension(m, Pair.class);
        if(isPair){
            Pair userWithRole = (Pair) m.getExtension();
            return userWithRole.getA() instanceof User && userWithRole.getB() instanceof PermissionRole; //the extension with user and role class is pair
        } else return false;

    }

    //initializes user left message

    private Message getUserLeftMessage(Message m) {
                    return new Message(
                            m.getGroup(),
                            ServerStatus.MEMBER_LEFT,
                            ServerController.SYSTEM, //since notify message was send from the server, its nor send by any sender, so make this clear by adding SYSTEM UserLogin as a placeholder
                            "user " + ((User) m.getExtension()).getUserName() + " left the team",
                            m.getExtension()
                    );
    }

    private Message getUserJoinedMessage(Message m, User joinedUser) {

                return new Message(
                        m.getGroup(),
                        ServerStatus.MEMBER_JOINED,
                        ServerController.SYSTEM, //since notify message was send from the server, its nor send by any sender, so make this clear by adding SYSTEM UserLogin as a placeholder
                        "user " + joinedUser.getUserName() + " joined the team",
                        joinedUser
                );
    }


    // initialize the group created message to be send back to the client

    private Message getGroupCreatedMessage(Message m, Group g) {
        HashMap<User, PermissionRole> tempRoleMap = new HashMap<>();
        tempRoleMap.put(m.getSendingUser(), PermissionRole.ADMIN);
       LinkedList<Message> messageList = new LinkedList<>();
       GroupInformation gi = new GroupInformation(messageList,tempRoleMap,new LinkedList<>(),new LinkedList<>() );
        gi.setGroup(g); //make new empty group info objects
       return new Message(Group.DEFAULT_GROUP,
               ServerStatus.GROUP_CREATED,
               ServerController.SYSTEM,
               "group " + m.getContent() + " created",
               gi);
    }

    //creates the group

    private Group createNewGroupWithMessage(Message m) {
        Group newGroup = assignedController.addGroup(m.getSendingUser(), m.getContent(), this); //content gives name,
        assignedController.addUser((UserLogin) m.getSendingUser(), this); //add user to usermap, so it can be retrieved later as user within the chat
        return newGroup;
    }


    //changeUser message execution

    private Message handleUserChange(Message m) {


        // Short-circuit order matters: the cast runs only once the extension is known to be a
        // UserLogin. Requiring the same username means a profile change can never rename the
        // account.
        if(hasWrongExtension(m, UserLogin.class) || !((UserLogin)m.getExtension()).getUserName().equals(loggedInUser.getUserName())) { //if no or a foreign userlogin object was send
            return new Message(Group.DEFAULT_GROUP, ServerStatus.ERR_EXECUTING_COMMAND,
                    ServerController.SYSTEM,
                    "no or invalid userlogin object send to change to",
                    null);
        }
        else {
            //construct a userobject with the fields from the userlogin object sent from the sender
        UserLogin newUser = (UserLogin) m.getExtension();

        // The stored entry is built from the sent fields, including its password.
        UserLogin changes = new UserLogin(newUser.getID(), newUser.getUserName(), newUser.getFirstName(),newUser.getLastName(), newUser.getPassword(), newUser.getProfilePic());
        //change user on server
        assignedController.changeUser(changes);
            //set current connections user to the changed user entry
        this.loggedInUser = changes;
        // PROFILE_CHANGE_SUCCESSFUL is delivered only to this client, not to the group.
        return new Message(m.getGroup(),
                ServerStatus.PROFILE_CHANGE_SUCCESSFUL,
                ServerController.SYSTEM,
                 "user changed",
                changes);
        }
    }
//acknowledges messages extension (the place for sent objects) to be wrong given the expected type for a specific command
        private boolean hasWrongExtension (Message m, Class expectedExtensionType){
            // Requires getType() to equal the expected class exactly; an assignable subtype does
            // not match.
            return m.getExtension() == null || !m.getExtension().getType().equals(expectedExtensionType);
        }
    //print info to the server's commandline

    private void printServerTerminalInfo(Message m) {
        // Only checked when assertions are enabled with -ea; otherwise a null content prints as
        // "null".
        assert m.getContent() != null;
        System.out.println("handling incoming message...");
        //login content holds the password, so it is not printed
        String content = m.getControlHeader() == Command.LOGIN ? "<hidden>" : m.getContent();
        StringBuilder builder = new StringBuilder();
        builder.append("Command: ")
                .append(m.getControlHeader())
                .append(" Content: ")
                .append(content);
        System.out.println(builder.toString());
    }


    //ack messages validity
    private boolean messageInvalid(Message m) {
        if (m == null) {
            System.out.println("message null");
            return true;
        } else return false;

    }

    //credential validations
    private boolean validateCredentials(User loginTry) {


            //if the user isnt already logged in in this server connection
        if ( this.loggedInUser == null) {
            System.out.println("not logged in ... ");
            return false;
        } else if(loginTry == null) {
            System.out.println("no user object sent at all");
            return false;
        }

        //if the sent user object isnt a UserObject, it isnt flagged as login data, so no validity is expected
        else if(!loginTry.getType().equals(UserLogin.class)) {
            System.out.println("send user object is no userlogin object");
            return false;
        }

        // Reached only when getType() reported UserLogin, so the cast matches.
        UserLogin login = (UserLogin) loginTry;
        return userNameAndPasswordEqual(login);
        //if the user is logged in and the credentials are equal to logged in user
    }

    private boolean userNameAndPasswordEqual(UserLogin login) {
        // Both password and username must be equal; the password is compared first.
        if (login.getPassword().equals(this.loggedInUser.getPassword())) {
            System.out.println("equal passwords");
            if (login.getUserName().equals(this.loggedInUser.getUserName())) {

                System.out.println("equal username");
                return true;
            } else return false;
        } else return false;
    }


    //helper methode to log out current user easily
    public void logout(){
        assignedController.updateLogoutTimestampOfUser(loggedInUser); //add current timestamp to the logged out user
        if(loggedInUser == null)
            return; //precondition

        // After this, every command that checks credentials fails until the next LOGIN on this
        // connection. A second call with no user logged in stops at the check above.
        assignedController.removeUserListener(loggedInUser, this); //remove user and connection from the observation manager
        loggedInUser = null;
    }

}
