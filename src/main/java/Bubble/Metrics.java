/*
 * Holds mutable integer fields with no behavior; each field starts at zero.
 */
package Bubble;

class Metrics {
    int angle;
    int shotAngle;
    int intervalMs;
    int doneCount;
    int tipX;
    int newCount;
    int tipY;
    int barrelLength;
    int x1;
    int y1;
    public Metrics() {
    }
}
