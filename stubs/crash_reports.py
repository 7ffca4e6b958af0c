# Stands in for the crash report server that ACRA posts to (ChatApp's @ReportsCrashes formUri).
# Usage: crash_reports.py [port] [logfile]; appends each POST to the log file.
import sys, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8081
LOG = sys.argv[2] if len(sys.argv) > 2 else '/tmp/eon-crash-reports.log'


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length', 0)))
        with open(LOG, 'ab') as f:
            f.write(('%s POST %s %s\n' % (time.strftime('%Y-%m-%dT%H:%M:%S'), self.path, self.headers.get('Content-Type'))).encode())
            f.write(body + b'\n')
        self.send_response(200)
        self.send_header('Content-Length', '0')
        self.end_headers()


ThreadingHTTPServer(('127.0.0.1', PORT), Handler).serve_forever()
