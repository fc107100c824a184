package Bubble;

/**
 * Fields default to false or zero; the no-argument constructor leaves every setting at those
 * defaults.
 */
class Settings {
    boolean charEnabled;
    boolean caseEnabled;
    int level;
    int gotoCount;
    boolean elseEnabled;
    int intCount;
    int newFlag;
    int forFlag;
    int ifFlag;
    boolean doFlag;
    int byteCount;
    int tryFlag;
    public Settings(){};}
