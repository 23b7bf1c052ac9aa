package app.filemanager.model;

/**
 * One pane row: name, data (item count or size), date, path and the drawable name of its icon.
 * Ordered by name.
 */
public class FileItem implements Comparable<FileItem> {

    private final String name, data, date, path, image;

    public FileItem(String name, String data, String date, String path, String image) {
        this.name = name;
        this.data = data;
        this.date = date;
        this.path = path;
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public String getData() {
        return data;
    }

    public String getDate() {
        return date;
    }

    public String getPath() {
        return path;
    }

    public String getImage() {
        return image;
    }

    @Override
    public int compareTo(FileItem other) {
        return name.compareTo(other.name);
    }
}
