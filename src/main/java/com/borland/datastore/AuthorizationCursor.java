package com.borland.datastore;

class AuthorizationCursor {
}
