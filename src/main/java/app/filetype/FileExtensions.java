/*
 * Lists file extensions, each lowercase with a leading dot, grouped as documents, archives,
 * images, audio, video, then system and program files.
 */
package app.filetype;

public class FileExtensions {
    /**
     * Some entries (.rtf, .mov, .swf) repeat, so the length overcounts distinct extensions.
     */
    public static final String[] extensions = new String[]{
            ".txt", ".doc",".xls",".rtf",".ppt",".xlsx",".pptx",".vdx",".hlp",".wps",".rtf",".html",".pdf",".xml",
            ".rar",".zip",".arj",".gz",".z",
            ".bmp",".gif",".jpg",".jpeg",".pic",".png",".tif",
            ".wav",".aif",".au",".mp3",".ram",".wma",".mmf",".amr",".aac",".flac",".mid",".cda",".m4a",".m4r",".ogg",
            ".avi",".mpg",".mpeg",".mp4",".mov",".swf",".rmvb",".rm",".wmv",".mkv",".mov",".vob",".swf",".flv",".f4v",
            ".int",".sys",".dll",".adt",".exe",".c",".asm",".for",".lib",".lst",".msg",".obj",".pas",".wki",".bas",".map",".bak",".dot",".bat",
    };
}
