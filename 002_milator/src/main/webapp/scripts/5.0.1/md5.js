/*
 * md5.js - MD5 (RFC 1321) of a string's UTF-8 bytes as lower-case hex, for the login page's
 * password transform (hex_md5), and trim().
 */
function trim(s) {
	return String(s).replace(/^\s+|\s+$/g, '');
}

function hex_md5(s) {
	var bytes = unescape(encodeURIComponent(String(s))), n = bytes.length, i;
	var words = [], len = ((n + 8) >> 6) + 1;
	for (i = 0; i < len * 16; i++) {
		words[i] = 0;
	}
	for (i = 0; i < n; i++) {
		words[i >> 2] |= bytes.charCodeAt(i) << ((i % 4) * 8);
	}
	words[n >> 2] |= 0x80 << ((n % 4) * 8);
	words[len * 16 - 2] = n * 8;

	var r = [7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21], k = [];
	for (i = 0; i < 64; i++) {
		k[i] = Math.floor(Math.abs(Math.sin(i + 1)) * 4294967296) | 0;
	}
	var h = [0x67452301, 0xefcdab89 | 0, 0x98badcfe | 0, 0x10325476];
	for (var blk = 0; blk < words.length; blk += 16) {
		var a = h[0], b = h[1], c = h[2], d = h[3];
		for (i = 0; i < 64; i++) {
			var f, g, round = i >> 4;
			if (round == 0) {
				f = (b & c) | (~b & d);
				g = i;
			} else if (round == 1) {
				f = (d & b) | (~d & c);
				g = (5 * i + 1) % 16;
			} else if (round == 2) {
				f = b ^ c ^ d;
				g = (3 * i + 5) % 16;
			} else {
				f = c ^ (b | ~d);
				g = (7 * i) % 16;
			}
			var t = d;
			d = c;
			c = b;
			var x = (a + f + k[i] + words[blk + g]) | 0, sh = r[round * 4 + i % 4];
			b = (b + ((x << sh) | (x >>> (32 - sh)))) | 0;
			a = t;
		}
		h[0] = (h[0] + a) | 0;
		h[1] = (h[1] + b) | 0;
		h[2] = (h[2] + c) | 0;
		h[3] = (h[3] + d) | 0;
	}
	var hex = '';
	for (i = 0; i < 16; i++) {
		hex += ('0' + ((h[i >> 2] >>> ((i % 4) * 8)) & 0xff).toString(16)).slice(-2);
	}
	return hex;
}
