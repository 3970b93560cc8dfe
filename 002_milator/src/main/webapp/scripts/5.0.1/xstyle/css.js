/*
 * Stand-in for the css plugin of the xstyle package (xstyle/css!<sheet>), which no Maven
 * registry serves: loads a style sheet, named relative to the loader's paths, with a LINK tag.
 */
define({
	load: function (id, require, loaded) {
		var link = document.createElement('link');
		link.rel = 'stylesheet';
		link.type = 'text/css';
		link.href = require.toUrl(id);
		link.onload = link.onerror = function () { loaded(link); };
		document.getElementsByTagName('head')[0].appendChild(link);
	}
});
