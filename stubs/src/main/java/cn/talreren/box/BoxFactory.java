/*
 * STAND-IN: a plain stand-in for the box runtime's factory, which nobody here has. It only creates the
 * stand-in Box, so that BoxWrapper's start can run.
 */
package cn.talreren.box;

public class BoxFactory {

	public static Box createBox(String boxName, String boxHome) {
		return new Box(boxName, boxHome);
	}

}
