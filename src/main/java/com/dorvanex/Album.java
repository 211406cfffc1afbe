package com.dorvanex;

/** Album folder used for the app's captures. */
final class Album {
    /** MediaStore relative path for saved captures. */
    static final String RELATIVE_PATH = "Pictures/Alphacamera";

    /** Relative-path forms, with and without a trailing slash, under the current
     *  and the former folder name. */
    static final String[] LOOKUP = {
            RELATIVE_PATH + "/",
            RELATIVE_PATH,
            RELATIVE_PATH.replace("Alpha", "Archi") + "/",
            RELATIVE_PATH.replace("Alpha", "Archi")};
}
