// Stand-in for the Gionee game SDK's GnEFloatingBoxPositionModel (not available to this build): where
// the SDK's floating box starts on screen.
package com.gionee.gsp;

public enum GnEFloatingBoxPositionModel {
    RIGHT_TOP
}
