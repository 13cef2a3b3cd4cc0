/*
 * One shared instance per process whose five fields act as global state: each setter stores a
 * value that every later getter, from any caller, returns until it is overwritten. getInstance
 * builds that instance lazily on first use.
 */
package com.aldetia.artplatform.ui.test.rtc;

/**
 * Holds the live-exam data of the current candidate (filled by BeginExamActivity from the
 * exam's live info) for the live screens.
 */
public class UserDataCenter {

    /**
     * volatile lets the unlocked first check in getInstance see a fully built instance made on
     * another thread.
     */
    private static volatile UserDataCenter instance;

    private LoginResult.Exam examData;
    private LoginResult.Person personData;
    private LoginResult.TimeInfo timeInfo;
    private String clientType;
    private String channelName;

    private UserDataCenter() {
    }

    public static UserDataCenter getInstance() {
        // The first check skips the lock once the instance exists; the second, under the lock,
        // stops two threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (UserDataCenter.class) {
                if (instance == null) {
                    instance = new UserDataCenter();
                }
            }
        }
        return instance;
    }

    public LoginResult.Exam getExamData() {
        return examData;
    }

    public void setExamData(LoginResult.Exam examData) {
        this.examData = examData;
    }

    public LoginResult.Person getPersonData() {
        return personData;
    }

    public void setPersonData(LoginResult.Person personData) {
        this.personData = personData;
    }

    public LoginResult.TimeInfo getTimeInfo() {
        return timeInfo;
    }

    public void setTimeInfo(LoginResult.TimeInfo timeInfo) {
        this.timeInfo = timeInfo;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }
}
