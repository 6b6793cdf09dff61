// Stand-in for the circle progress direction: clockwise or counter-clockwise; see README.
package at.grabner.circleprogress;

public enum Direction {
    CW, CCW
}
