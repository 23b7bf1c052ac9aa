package renvavia.filemanager.hsphubstore.directorypicker;

/**
 * One picker row: a folder, or a file in recursive mode.
 */
class FileItem {

    private final String name, path;

    FileItem(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
