/*
 * Holds one file-system entry for the list: its path, display name, size, whether it is a
 * directory, and the file count used for directories. Every field is fixed at construction except
 * the selected flag, which the list adapter flips when the user checks or taps a row.
 */
package renvavia.filemanager.hsphubstore.RENVAVIA;

class FileItem {

    private String path, name;
    private Long size;
    private int count;

    private boolean selected;
    private boolean directory;

    FileItem(String path, String name, boolean directory, Long size, int count, boolean selected) {
        this.path = path;
        this.name = name;
        this.selected = selected;
        this.directory = directory;
        this.size = size;
        this.count = count;
    }

    public String getName() {
        return this.name;
    }
    public int getCount() {
        return this.count;
    }


    public String getPath() {
        return this.path;
    }

    public Long getSize() {
        return this.size;
    }

    public boolean isSelected(){
        return this.selected;
    }

    public boolean isDirectory(){
        return this.directory;
    }

    public void setSelected(boolean selected){
        this.selected = selected;
    }
}
