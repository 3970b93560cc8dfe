/*
 * MHSdijitEdit.js - the layer loaded by pages with the rich-text editor (dijit/Editor).
 * In this plain form it is no built layer: dijit/Editor and its plug-ins load on demand
 * through the require() that the page writes after it.
 */

/*
 * dojox/editor/plugins/AutoUrlLink (1.13.0) logs _findLastEditingNode() on every click and blur of
 * the editor, a debug line that a built layer strips with the console calls; where the cursor sits
 * outside any block (an empty editor) that lookup throws. Outside a block there is no last node.
 */
require(["dojox/editor/plugins/AutoUrlLink"], function (AutoUrlLink) {
	var findLastEditingNode = AutoUrlLink.prototype._findLastEditingNode;
	AutoUrlLink.prototype._findLastEditingNode = function (node) {
		try {
			return findLastEditingNode.call(this, node);
		} catch (e) {
			return null;
		}
	};
});
