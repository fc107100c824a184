/*
 * Groups mutable boolean and integer fields with no logic; booleans start false and integers start
 * at zero.
 */
package Bubble;

class Settings {
    boolean attached;
    boolean falling;
    int prevX;
    int prevY;
    boolean moving;
    int speed;
    int color;
    int dirX;
    int dirY;
    boolean visited;
    int x;
    int y;
    public Settings() {
    }
}
