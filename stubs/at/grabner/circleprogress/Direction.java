// Stand-in for the circle progress direction: clockwise; see README.
package at.grabner.circleprogress;

public enum Direction {
    CW
}
