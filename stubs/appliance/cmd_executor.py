#!/usr/bin/python
# Appliance stand-in for the appliance console's command executor
# (/opt/vmware/share/htdocs/service/hms/cgi/cmd_executor.py), its certificate commands, with openssl on
# the console's key and certificate in the appliance stand-in's own folder /opt/vmware/etc/lighttpd
# (server.key, server.csr, server.crt and server.pem, key and certificate together); this machine's
# web server is not touched.
#   -c ssl -p '{"self-signed": true, ...}'        a new key and a self-signed certificate
#   -c generatepkeycsr -p '{"subject-spec": {"C": .., "CN": ..}, "alt-names": [..], ...}'
#                                                 a new key and its certificate signing request (printed)
#   -c ssl -p '{"install_signed_cert": "true", "hostname": ..}' < certificate
#                                                 installs the certificate signed for the request's key
#   -c restartlighttpd                            the console takes its certificate anew (nothing runs here)
import argparse
import json
import os
import subprocess
import sys
import tempfile

DIR = "/opt/vmware/etc/lighttpd"
KEY, CSR, CRT, PEM = (os.path.join(DIR, n) for n in ("server.key", "server.csr", "server.crt", "server.pem"))


def openssl(*args, **kw):
    return subprocess.run(("openssl",) + args, check=True, stdout=subprocess.PIPE, **kw).stdout


def write_pem():
    with open(PEM, "wb") as pem:
        for f in (KEY, CRT):
            with open(f, "rb") as part:
                pem.write(part.read())
    os.chmod(PEM, 0o600)


def self_signed(params):
    name = params.get("hostname") or os.uname().nodename
    openssl("req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", KEY, "-out", CRT, "-days", "365",
            "-subj", "/CN=" + name)
    write_pem()


def key_and_csr(params):
    spec = params.get("subject-spec", {})
    subject = "".join("/%s=%s" % (k, spec[k]) for k in ("C", "ST", "L", "O", "OU", "CN") if spec.get(k))
    args = ["req", "-new", "-newkey", "rsa:2048", "-nodes", "-keyout", KEY, "-out", CSR, "-subj", subject]
    names = params.get("alt-names") or []
    if names:
        args += ["-addext", "subjectAltName=" + ",".join("DNS:" + n for n in names)]
    openssl(*args)
    with open(CSR) as f:
        sys.stdout.write(f.read())


def install_signed(params):
    cert = sys.stdin.buffer.read()
    with tempfile.NamedTemporaryFile(dir=DIR) as f:
        f.write(cert)
        f.flush()
        signed = openssl("x509", "-in", f.name, "-noout", "-pubkey")
    if signed != openssl("pkey", "-in", KEY, "-pubout"):
        sys.exit("The certificate was not signed for the private key of the last request")
    with open(CRT, "wb") as f:
        f.write(cert)
    write_pem()


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("-c", required=True)
    parser.add_argument("-p", default="{}")
    args = parser.parse_args()
    params = json.loads(args.p)
    os.makedirs(DIR, exist_ok=True)
    try:
        if args.c == "ssl" and params.get("install_signed_cert") == "true":
            install_signed(params)
        elif args.c == "ssl":
            self_signed(params)
        elif args.c == "generatepkeycsr":
            key_and_csr(params)
        elif args.c != "restartlighttpd":
            sys.exit("Unknown command " + args.c)
    except subprocess.CalledProcessError as e:
        sys.exit("openssl failed: %s" % e)


if __name__ == "__main__":
    main()
