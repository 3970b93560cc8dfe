/*
 * MHSmobile.js - the layer loaded after dojo/dojo.js by the mobile pages. In this plain form
 * it is no built layer: dojox/mobile and its widgets load on demand through the page's require().
 */
