/*
 * Integer constants whose decimal text names the picker's intent extras, both its options and its
 * returned path.
 */
package renvavia.filemanager.hsphubstore.directorypicker;

public class PickerExtras {

    public static int resultCodeExtra=1005,
            recursiveExtra=1007,
            extensionsExtra=1008,
            externalRootsExtra=1003,
            internalOnlyExtra=1001,
            secondaryRootsExtra=1002,
            defaultFolderExtra=1004,
            resultPathExtra=1006;

}
