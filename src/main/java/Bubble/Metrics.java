package Bubble;

/**
 * Plain mutable holder; every int field starts at zero and the explicit constructor sets nothing
 * else.
 */
class Metrics {
    int total;
    int retries;
    int intervalMs;
    int doneCount;
    int ifCount;
    int newCount;
    int forCount;
    int barrelLength;
    int x1;
    int y1;
    public Metrics(){};}
