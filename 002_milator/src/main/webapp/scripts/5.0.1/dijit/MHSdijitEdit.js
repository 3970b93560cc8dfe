/*
 * MHSdijitEdit.js - the layer loaded by pages with the rich-text editor (dijit/Editor).
 * In this plain form it is no built layer: dijit/Editor and its plug-ins load on demand
 * through the require() that the page writes after it.
 */
