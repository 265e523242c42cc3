"""Seeds the running parse-server from seed.json, once per class: the App_version rows and the
Firmware rows, each Firmware image zipped and encrypted with SD_FIRMWARE_KEY (hex AES key, the
value the native stand-in gives the app) in the format the app's decryptZip reads: Base64 of
12 bytes, a 16-byte IV and the AES-CBC cipher text without padding. Clients may then only find
and get."""
import base64
import io
import json
import os
import subprocess
import urllib.request
import zipfile

SERVER = 'http://127.0.0.1:1337/parse'
HEADERS = {'X-Parse-Application-Id': 'sdApp', 'X-Parse-Master-Key': 'sdMasterKey123'}
KEY = os.environ.get('SD_FIRMWARE_KEY', '000102030405060708090a0b0c0d0e0f')


def call(method, path, body=None, content_type='application/json'):
    data = body if isinstance(body, bytes) else None if body is None else json.dumps(body).encode()
    request = urllib.request.Request(SERVER + path, data=data, method=method,
                                     headers=dict(HEADERS, **{'Content-Type': content_type}))
    return json.load(urllib.request.urlopen(request))


def encrypted_image(text):
    plain = io.BytesIO()
    with zipfile.ZipFile(plain, 'w') as image:
        image.writestr('app.bin', text)
    plain = plain.getvalue() + bytes(-len(plain.getvalue()) % 16)   # whole AES blocks
    iv = os.urandom(16)
    cipher = subprocess.run(['openssl', 'enc', '-aes-128-cbc', '-nopad', '-K', KEY, '-iv', iv.hex()],
                            input=plain, capture_output=True, check=True).stdout
    return base64.b64encode(bytes(12) + iv + cipher)


seed = json.load(open('seed.json'))
for cls, rows in seed.items():
    if call('GET', '/classes/%s?limit=1' % cls)['results']:   # seeded before
        continue
    for row in rows:
        if 'image' in row:
            name = 'fw-%s-%d.%d.bin' % (row['Type'], row['MajorNumber'], row['MinorNumber'])
            saved = call('POST', '/files/' + name, encrypted_image(row.pop('image')), 'application/octet-stream')
            row['File'] = {'__type': 'File', 'name': saved['name'], 'url': saved['url']}
        call('POST', '/classes/' + cls, row)
    call('PUT', '/schemas/' + cls, {'classLevelPermissions': {
        'find': {'*': True}, 'get': {'*': True}, 'count': {'*': True}, 'create': {}, 'update': {},
        'delete': {}, 'addField': {}, 'protectedFields': {'*': []}}})
    print('seeded', cls, len(rows), 'rows')
