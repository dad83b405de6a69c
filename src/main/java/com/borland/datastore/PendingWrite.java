package com.borland.datastore;

class PendingWrite {
}
