/*
 * SocialMediaPost.js - the social media post editor: pasteText() (context menu itemContextMenu
 * on the post's text fields) inserts a value of the event; deletePost() removes a post.
 */
function pasteText(text) {
	var menu = dijit.registry.byId('itemContextMenu');
	var target = menu ? menu.currentTarget : document.activeElement;
	if (target == null) {
		return;
	}
	var editor = dijit.registry.byId(target.id) || dijit.registry.getEnclosingWidget(target);
	if (editor && editor.execCommand && editor.declaredClass == 'dijit.Editor') {
		editor.execCommand('inserthtml', text);
	} else if (typeof target.selectionStart == 'number') {
		var start = target.selectionStart, end = target.selectionEnd;
		target.value = target.value.substring(0, start) + text + target.value.substring(end);
		target.selectionStart = target.selectionEnd = start + text.length;
		target.focus();
	} else {
		target.value += text;
	}
	if (typeof fChanged != 'undefined') {
		fChanged = true;
	}
}

function deletePost(mediapost_id) {
	if (!confirm('Delete this post?')) {
		return false;
	}
	var form = document.createElement('FORM');
	form.method = 'POST';
	form.action = 'SocialMediaPost.html';
	var fields = { btnSubmit: 'DeletePost', mediapost_id: mediapost_id };
	for (var name in fields) {
		var input = document.createElement('INPUT');
		input.type = 'hidden';
		input.name = name;
		input.value = fields[name];
		form.appendChild(input);
	}
	document.body.appendChild(form);
	form.submit();
	return false;
}
