/*
 * Lists the four outcomes of sorting the clipboard's first item.
 */
package app.clipboard;

/**
 * What the first clipboard item holds, as getClipboard sorts it.
 */
public enum ClipboardContentKind {
    TEXT,

    IMAGE,

    UNSUPPORTED,

    EMPTY,
}
