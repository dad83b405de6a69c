package com.borland.datastore;

class CursorRow {
}
