# A small working replacement for the EON blockchain peer, which can't be had here: it keeps the
# chain, accounts and balances in memory and serves what peerClient.PeerClient calls.
# JSON-RPC 2.0 over HTTP POST to http://127.0.0.1:PORT/ (any path), named params. Usage: peer.py [port]
#   getTime {}                        -> {"time": unix seconds}
#   getAccount {"accountId"}          -> {"transaction": tx that created the account (type 1 or 9)}
#   getBalance {"accountId"}          -> {"balance", "unconfirmedBalance", "authPendingBalance"}
#   putTransaction {"transaction"}    -> {"transaction": tx as stored}; Transaction.getJSONObject form
#   getBlocks {"blockIds": [newest first]} -> {"commonBlockHeight", "blocks": [up to 100 blocks]}
#       blocks after the first given id that is on the chain (-1 and from genesis if none is)
# Errors: 1 transaction rejected, 2 duplicate transaction, 3 account not found, -32xxx JSON-RPC.
# Each accepted transaction is put at once into a new block of its own, so it is confirmed at once.
# A block holding a registration also pays getEmissionSize(height) to the new account (type 3
# emission from the all-zero key); that is the only way money comes into being. Fees are burnt.
# At start the chain holds the support account of support_account.json (Feedback talks to it).
# Signatures are Ed25519 over Transaction.getBytes with the signature zeroed; needs the cryptography
# module (Debian package python3-cryptography).
import hashlib, json, os, struct, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from cryptography.exceptions import InvalidSignature
from cryptography.hazmat.primitives.asymmetric.ed25519 import Ed25519PublicKey

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 9443
ALPHABET = 'ABCDEFGHIJKLMNOPQRSTUVWXYZ234567'
M64 = 2 ** 64
lock = threading.Lock()
blocks = []      # chain, index == height
txs = {}         # id -> (tx dict, height)
accounts = {}    # id -> {'tx': creating tx id, 'balance': int}


class Rejected(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code = code


def get_id(data):
    # utils.Tools.getId: first 8 bytes of SHA-256, little-endian signed
    return struct.unpack('<q', hashlib.sha256(data).digest()[:8])[0]


def id_encode(prefix, n):
    n %= M64
    checksum = (n * 0x9E3779B97F4A7C15 % M64) >> 54
    s = ''.join(ALPHABET[(n >> (60 - 5 * i) if i < 13 else checksum >> (70 - 5 * i)) & 31] for i in range(15))
    return '%s%s-%s-%s' % (prefix, s[:5], s[5:10], s[10:])


def id_decode(prefix, text):
    digits = text.upper()[len(prefix):].replace('-', '')
    n = 0
    for c in digits[:13]:
        n = (n << 5 | ALPHABET.index(c)) % M64
    if id_encode(prefix, n) != text.upper():
        raise ValueError('bad id ' + text)
    return n - M64 if n >= M64 // 2 else n


def emission_size(height):
    # objects.Block.getEmissionSize
    return max(0, min(1500000000, 6400000000000000 - (height - 1) * 1500000000))


def tx_bytes(t):
    # objects.Transaction.getBytes
    att = t['attachment'].encode('utf-8') if t['attachment'] is not None else b''
    return (struct.pack('<bbih', t['type'], t['subtype'], t['timestamp'], t['deadline']) + t['pk']
            + struct.pack('<qqqq', t['recipient'], t['amount'], t['fee'], t['ref']) + t['signature'] + att)


def tx_rcv(t, height):
    # objects.TransactionRcv
    r = {'id': id_encode('EON-T-', t['id']), 'type': t['type'], 'subtype': t['subtype'],
         'timestamp': t['timestamp'], 'deadline': t['deadline'], 'senderPublicKey': t['pk'].hex(),
         'recipient': id_encode('EON-', t['recipient']), 'amount': t['amount'], 'fee': t['fee'],
         'referencedTransaction': id_encode('EON-T-', t['ref']), 'signature': t['signature'].hex(),
         'height': height, 'confirmations': len(blocks) - height}
    if t['attachment'] is not None:
        r['attachment'] = t['attachment']
    return r


def add_block(new_txs):
    prev = blocks[-1] if blocks else None
    height = len(blocks)
    b = {'height': height, 'timestamp': int(time.time()), 'previousBlock': prev['id'] if prev else id_encode('EON-B-', 0),
         'txs': new_txs, 'totalFee': sum(t['fee'] for t in new_txs), 'cumulativeDifficulty': str(height),
         'emissionAccountID': None}
    for t in new_txs:
        if t['type'] == 1:
            b['emissionAccountID'] = id_encode('EON-', t['recipient'])
            new_txs.append(new_tx(3, 0, b['timestamp'], 0, bytes(32), t['recipient'], emission_size(height), 0, 0, bytes(64), None))
            break
    b['id'] = id_encode('EON-B-', get_id(json.dumps([b['previousBlock'], height, b['timestamp'], [t['id'] for t in new_txs]]).encode()))
    blocks.append(b)
    for t in new_txs:
        txs[t['id']] = (t, height)
        sender, recipient = get_id(t['pk']), t['recipient']
        if t['type'] in (1, 9):
            accounts[sender] = {'tx': t['id'], 'balance': 0}
        if t['type'] != 3:
            accounts[sender]['balance'] -= t['amount'] + t['fee']
        accounts[recipient]['balance'] += t['amount']


def new_tx(type_, subtype, timestamp, deadline, pk, recipient, amount, fee, ref, signature, attachment):
    t = {'type': type_, 'subtype': subtype, 'timestamp': timestamp, 'deadline': deadline, 'pk': pk,
         'recipient': recipient, 'amount': amount, 'fee': fee, 'ref': ref, 'signature': signature,
         'attachment': attachment}
    t['id'] = get_id(tx_bytes(t))
    return t


def block_json(b):
    r = {k: v for k, v in b.items() if k != 'txs'}
    r['transactions'] = [tx_rcv(t, b['height']) for t in b['txs']]
    return r


def account(params):
    try:
        acc = accounts.get(id_decode('EON-', params['accountId']))
    except (KeyError, ValueError, TypeError, AttributeError):
        raise Rejected(-32602, 'Invalid params: accountId')
    if acc is None:
        raise Rejected(3, 'Account not found')
    return acc


def put_transaction(params):
    try:
        j = params['transaction']
        pk, signature = bytes.fromhex(j['senderPublicKey']), bytes.fromhex(j['signature'])
        if len(pk) != 32 or len(signature) != 64:
            raise ValueError('key or signature length')
        t = new_tx(j['type'], j['subtype'], j['timestamp'], j['deadline'], pk, id_decode('EON-', j['recipient']),
                   j['amount'], j['fee'], id_decode('EON-T-', j['referencedTransaction']), signature, j.get('attachment'))
    except (KeyError, ValueError, TypeError, AttributeError, struct.error) as e:
        raise Rejected(-32602, 'Invalid params: transaction: %s' % e)
    if 'id' in j and j['id'] != id_encode('EON-T-', t['id']):
        raise Rejected(1, 'Transaction id does not match its content')
    if t['id'] in txs:
        raise Rejected(2, 'Duplicate transaction')
    try:
        Ed25519PublicKey.from_public_bytes(pk).verify(signature, tx_bytes(dict(t, signature=bytes(64))))
    except InvalidSignature:
        raise Rejected(1, 'Invalid signature')
    sender = get_id(pk)
    if t['type'] not in (0, 1, 6, 9, 10, 11):
        raise Rejected(1, 'Unsupported transaction type %d' % t['type'])
    if t['amount'] < 0 or t['fee'] < 0:
        raise Rejected(1, 'Negative amount or fee')
    if t['type'] in (1, 9):
        if sender in accounts:
            raise Rejected(1, 'Account already exists')
        if t['type'] == 1 and t['recipient'] != sender:
            raise Rejected(1, 'Registration recipient must be the new account')
        balance = 0
    elif sender not in accounts:
        raise Rejected(3, 'Sender account not found')
    else:
        balance = accounts[sender]['balance']
    if t['recipient'] not in accounts and not (t['type'] == 1 and t['recipient'] == sender):
        raise Rejected(3, 'Recipient account not found')
    if t['amount'] + t['fee'] > balance:
        raise Rejected(1, 'Not enough funds')
    add_block([t])
    return {'transaction': tx_rcv(t, txs[t['id']][1])}


def get_blocks(params):
    ids = params.get('blockIds') or []
    known = {b['id']: b['height'] for b in blocks}
    common = next((known[i.upper()] for i in ids if isinstance(i, str) and i.upper() in known), -1)
    return {'commonBlockHeight': common, 'blocks': [block_json(b) for b in blocks[common + 1:common + 101]]}


METHODS = {
    'getTime': lambda p: {'time': int(time.time())},
    'getAccount': lambda p: {'transaction': tx_rcv(*txs[account(p)['tx']])},
    'getBalance': lambda p: dict(balance=account(p)['balance'], unconfirmedBalance=account(p)['balance'], authPendingBalance=0),
    'putTransaction': put_transaction,
    'getBlocks': get_blocks,
}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        rid = None
        try:
            try:
                req = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))).decode('utf-8'))
            except ValueError:
                raise Rejected(-32700, 'Parse error')
            if not isinstance(req, dict) or req.get('jsonrpc') != '2.0' or not isinstance(req.get('method'), str):
                raise Rejected(-32600, 'Invalid Request')
            rid = req.get('id')
            if req['method'] not in METHODS:
                raise Rejected(-32601, 'Method not found')
            params = req.get('params', {})
            if not isinstance(params, dict):
                raise Rejected(-32602, 'Invalid params: named params expected')
            with lock:
                resp = {'jsonrpc': '2.0', 'result': METHODS[req['method']](params), 'id': rid}
        except Rejected as e:
            resp = {'jsonrpc': '2.0', 'error': {'code': e.code, 'message': str(e)}, 'id': rid}
        body = json.dumps(resp).encode('utf-8')
        self.send_response(200)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == '__main__':
    add_block([])
    with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'support_account.json')) as f:
        put_transaction(json.load(f))
    ThreadingHTTPServer(('127.0.0.1', PORT), Handler).serve_forever()
