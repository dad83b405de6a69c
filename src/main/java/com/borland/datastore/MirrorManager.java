package com.borland.datastore;

public class MirrorManager {
}
