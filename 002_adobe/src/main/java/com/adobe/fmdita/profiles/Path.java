package com.adobe.fmdita.profiles;

import com.adobe.fmdita.common.MiscUtils;

import java.net.URI;

/**
 * Path keeps track of the suffix of a path and narrows it against the trailing segments
 * it shares with another path.
 */
class Path {
    /**
     * The uri of the path.
     */
    URI uri;

    /**
     * The suffix index within splitfile. Initially splitfile.length - 1.
     */
    int suffix;

    /**
     * The result of splitting the uri by "/".
     */
    String[] splitfile;

    /**
     * Constructs a new path and splits it into component pieces out for manipulating
     * later on.
     *
     * @param uri the uri for this path.
     */
    Path(URI uri) {
        this.uri = uri;
        this.splitfile = MiscUtils.split(this.uri.toString(), "/");
        // suffix starts at the last segment, so the initial suffix is just the file name, e.g.
        // "a/b/c.xml" gives "c.xml".
        this.suffix = this.splitfile.length - 1;
    }

    /**
     * The suffix of this path, joined from the suffix index to the end.
     *
     * @return the suffix string.
     */
    public String generateSuffix() {
        String res = "";
        for(int i = this.suffix; i < this.splitfile.length; ++i) {
            if(i == this.splitfile.length - 1) {
                res += this.splitfile[i];
            }
            else {
                res += this.splitfile[i] + "/";
            }
        }
        return res;
    }

    /**
     * Compares this path and the given path from the end and moves both suffix indexes
     * back to the first segment where they differ.
     *
     * @param path the path to compare with.
     */
    public void transform(Path path) {
        int i = this.splitfile.length - 1;
        int j = path.splitfile.length - 1;

        // Index 0 is compared too; if one path runs out without a mismatch, its whole path is
        // used and the other keeps the segment just before the shared tail.
        while(i >= 0 && j >= 0) {
            if(this.splitfile[i].equals(path.splitfile[j])) {
                --i;
                --j;
            }
            else {
                // The suffix only ever moves left, so comparing against several paths keeps the
                // longest suffix needed. For "x/a/c" and "y/b/c", both suffixes become index 1,
                // giving "a/c" and "b/c".
                if(i < this.suffix) {
                    this.suffix = i;
                }
                if(j < path.suffix) {
                    path.suffix = j;
                }
                break;
            }
        }
        if(i < 0 || j < 0) {
            i = Math.max(i, 0);
            j = Math.max(j, 0);
            if(i < this.suffix) {
                this.suffix = i;
            }
            if(j < path.suffix) {
                path.suffix = j;
            }
        }
    }
}
