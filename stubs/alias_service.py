# Stands in for the alias/contacts service that peerClient.ExternalService calls (port 8888).
# GET  alias|info|contacts/{accountId}  -> stored text, or 404 with a short text body
# GET  alias/search/{pattern}           -> JSON object {accountId: alias} of aliases containing pattern
# POST alias|info|contacts/{pkHex}/{sigHex} with the data as body -> empty body, or the error text;
#      the Ed25519 signature is over the body (contacts: over the Base64-decoded body).
# Needs the cryptography module (Debian package python3-cryptography). Usage: alias_service.py [port]
import base64, hashlib, json, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote
from cryptography.exceptions import InvalidSignature
from cryptography.hazmat.primitives.asymmetric.ed25519 import Ed25519PublicKey

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8888
store = {'alias': {}, 'info': {}, 'contacts': {}}
lock = threading.Lock()


def account_id(pk):
    # utils.Tools.AccountIdEncode(Tools.getId(pk)): 13 base32 digits of the id, then 2 of its checksum
    n = int.from_bytes(hashlib.sha256(pk).digest()[:8], 'little')
    checksum = (n * 0x9E3779B97F4A7C15 % 2 ** 64) >> 54
    digits = [n >> (60 - 5 * i) if i < 13 else checksum >> (70 - 5 * i) for i in range(15)]
    s = ''.join('ABCDEFGHIJKLMNOPQRSTUVWXYZ234567'[d & 31] for d in digits)
    return 'EON-%s-%s-%s' % (s[:5], s[5:10], s[10:])


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'  # for the chunked empty body below

    def reply(self, code, text=''):
        body = text.encode('utf-8')
        self.send_response(code)
        self.send_header('Content-Type', 'text/plain; charset=utf-8')
        if body:
            self.send_header('Content-Length', str(len(body)))
            self.end_headers()
            self.wfile.write(body)
        else:  # an empty chunked body: Java's HttpURLConnection then gives Volley an error stream
            self.send_header('Transfer-Encoding', 'chunked')
            self.end_headers()
            self.wfile.write(b'0\r\n\r\n')

    def do_GET(self):
        parts = [unquote(p) for p in self.path.split('?')[0].strip('/').split('/')]
        with lock:
            if len(parts) == 3 and parts[:2] == ['alias', 'search']:
                pattern = parts[2].lower()
                found = {k: v for k, v in store['alias'].items() if pattern in v.lower()}
                return self.reply(200, json.dumps(found))
            if len(parts) == 2 and parts[0] in store and parts[1].upper() in store[parts[0]]:
                return self.reply(200, store[parts[0]][parts[1].upper()])
        self.reply(404, 'Not found')

    def do_POST(self):
        parts = self.path.split('?')[0].strip('/').split('/')
        body = self.rfile.read(int(self.headers.get('Content-Length', 0)))
        if len(parts) != 3 or parts[0] not in store:
            return self.reply(404)
        try:
            pk, sig = bytes.fromhex(parts[1]), bytes.fromhex(parts[2])
            text = body.decode('utf-8')
            signed = base64.b64decode(text, validate=True) if parts[0] == 'contacts' else body
            Ed25519PublicKey.from_public_bytes(pk).verify(sig, signed)
        except InvalidSignature:
            return self.reply(200, 'Invalid signature')
        except ValueError as e:
            return self.reply(200, 'Bad request: %s' % e)
        with lock:
            store[parts[0]][account_id(pk)] = text
        self.reply(200)


ThreadingHTTPServer(('127.0.0.1', PORT), Handler).serve_forever()
