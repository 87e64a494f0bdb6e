#!/usr/bin/env python3
"""Stand-in for the controller's SE image script, /opt/avi/scripts/generate_se_image.py.

The service runs it as `generate_se_image.py --imagetype ova` (VICreateSeOvaForCloud) and, after a
failure, with `--cleanup` added (VC_Mgr.runScript). It builds a small Service Engine OVF package in
its own directory, /opt/avi/se_image/ (or $SE_IMAGE_DIR): se.ovf, a small non-empty disk file
se-disk1.vmdk and se.ova (a tar of both, the .ovf first). The .ovf and the disk stay beside the
.ova, since the SE VM create job reads <dir>/<name>.ovf next to the path it is given. The disk is
not a real VMDK: a simulated vCenter ignores its content. `--cleanup` removes what it built.
Exit status 0 on success, 1 on failure.
"""

import argparse
import os
import sys
import tarfile

DEFAULT_DIR = "/opt/avi/se_image"
OVF = "se.ovf"
DISK = "se-disk1.vmdk"
OVA = "se.ova"
DISK_SIZE = 4096
# The first NIC is the management one; the job puts port group i on NIC i+1.
NUM_NICS = 10

PROPERTIES = [
    ("AVICNTRL", "true", ""),
    ("AVICNTRL_CLUSTERUUID", "true", ""),
    ("AVISETYPE", "true", ""),
    ("mgmt-ip", "true", ""),
    ("mgmt-mask", "true", ""),
    ("default-gw", "true", ""),
    ("AVIOVFVERSION", "false", "1"),
]


def descriptor(disk_size):
    """The OVF descriptor. Each tag keeps its attributes on one line: the service joins the
    file's lines without a separator."""
    nics = []
    for i in range(NUM_NICS):
        nics.append(
            '      <Item><rasd:AutomaticAllocation>true</rasd:AutomaticAllocation>'
            '<rasd:Connection>Management</rasd:Connection>'
            '<rasd:ElementName>Network adapter %d</rasd:ElementName>'
            '<rasd:InstanceID>%d</rasd:InstanceID>'
            '<rasd:ResourceSubType>VmxNet3</rasd:ResourceSubType>'
            '<rasd:ResourceType>10</rasd:ResourceType></Item>' % (i + 1, 5 + i))
    props = []
    for key, configurable, value in PROPERTIES:
        props.append(
            '      <Property ovf:key="%s" ovf:type="string" ovf:userConfigurable="%s" '
            'ovf:value="%s"/>' % (key, configurable, value))
    lines = [
        '<?xml version="1.0" encoding="UTF-8"?>',
        '<Envelope xmlns="http://schemas.dmtf.org/ovf/envelope/1" '
        'xmlns:ovf="http://schemas.dmtf.org/ovf/envelope/1" '
        'xmlns:rasd="http://schemas.dmtf.org/wbem/wscim/1/cim-schema/2/CIM_ResourceAllocationSettingData" '
        'xmlns:vssd="http://schemas.dmtf.org/wbem/wscim/1/cim-schema/2/CIM_VirtualSystemSettingData" '
        'xmlns:vmw="http://www.vmware.com/schema/ovf">',
        '  <References>',
        '    <File ovf:href="%s" ovf:id="file1" ovf:size="%d"/>' % (DISK, disk_size),
        '  </References>',
        '  <DiskSection>',
        '    <Info>Virtual disk information</Info>',
        '    <Disk ovf:capacity="1" ovf:capacityAllocationUnits="byte * 2^30" ovf:diskId="vmdisk1" '
        'ovf:fileRef="file1" '
        'ovf:format="http://www.vmware.com/interfaces/specifications/vmdk.html#streamOptimized"/>',
        '  </DiskSection>',
        '  <NetworkSection>',
        '    <Info>The list of logical networks</Info>',
        '    <Network ovf:name="Management">',
        '      <Description>SE management network</Description>',
        '    </Network>',
        '  </NetworkSection>',
        '  <VirtualSystem ovf:id="se">',
        '    <Info>Service Engine VM</Info>',
        '    <Name>se</Name>',
        '    <OperatingSystemSection ovf:id="101" vmw:osType="otherLinux64Guest">',
        '      <Info>Guest OS</Info>',
        '    </OperatingSystemSection>',
        '    <VirtualHardwareSection>',
        '      <Info>Virtual hardware requirements</Info>',
        '      <System>',
        '        <vssd:ElementName>Virtual Hardware Family</vssd:ElementName>',
        '        <vssd:InstanceID>0</vssd:InstanceID>',
        '        <vssd:VirtualSystemIdentifier>se</vssd:VirtualSystemIdentifier>',
        '        <vssd:VirtualSystemType>vmx-08</vssd:VirtualSystemType>',
        '      </System>',
        '      <Item><rasd:AllocationUnits>hertz * 10^6</rasd:AllocationUnits>'
        '<rasd:ElementName>1 virtual CPU(s)</rasd:ElementName><rasd:InstanceID>1</rasd:InstanceID>'
        '<rasd:ResourceType>3</rasd:ResourceType><rasd:VirtualQuantity>1</rasd:VirtualQuantity></Item>',
        '      <Item><rasd:AllocationUnits>byte * 2^20</rasd:AllocationUnits>'
        '<rasd:ElementName>512MB of memory</rasd:ElementName><rasd:InstanceID>2</rasd:InstanceID>'
        '<rasd:ResourceType>4</rasd:ResourceType><rasd:VirtualQuantity>512</rasd:VirtualQuantity></Item>',
        '      <Item><rasd:ElementName>SCSI Controller 0</rasd:ElementName>'
        '<rasd:InstanceID>3</rasd:InstanceID><rasd:ResourceSubType>lsilogic</rasd:ResourceSubType>'
        '<rasd:ResourceType>6</rasd:ResourceType></Item>',
        '      <Item><rasd:AddressOnParent>0</rasd:AddressOnParent>'
        '<rasd:ElementName>Hard Disk 1</rasd:ElementName>'
        '<rasd:HostResource>ovf:/disk/vmdisk1</rasd:HostResource><rasd:InstanceID>4</rasd:InstanceID>'
        '<rasd:Parent>3</rasd:Parent><rasd:ResourceType>17</rasd:ResourceType></Item>',
    ] + nics + [
        '    </VirtualHardwareSection>',
        '    <ProductSection ovf:class="se" ovf:instance="1">',
        '      <Info>SE properties</Info>',
        '      <Product>Service Engine</Product>',
        '      <Category>Application</Category>',
    ] + props + [
        '    </ProductSection>',
        '  </VirtualSystem>',
        '</Envelope>',
    ]
    return "\n".join(lines) + "\n"


def build(image_dir):
    os.makedirs(image_dir, exist_ok=True)
    disk = os.path.join(image_dir, DISK)
    ovf = os.path.join(image_dir, OVF)
    ova = os.path.join(image_dir, OVA)
    with open(disk, "wb") as f:
        f.write(b"x" * DISK_SIZE)
    with open(ovf, "w") as f:
        f.write(descriptor(DISK_SIZE))
    # An OVA is a ustar archive with the descriptor first.
    tmp = ova + ".tmp"
    with tarfile.open(tmp, "w", format=tarfile.USTAR_FORMAT) as tar:
        tar.add(ovf, arcname=OVF)
        tar.add(disk, arcname=DISK)
    os.replace(tmp, ova)
    print("SE image built: %s (%s, %s beside it)" % (ova, OVF, DISK))


def cleanup(image_dir):
    for name in (OVA, OVA + ".tmp", OVF, DISK):
        path = os.path.join(image_dir, name)
        if os.path.exists(path):
            os.remove(path)
    if os.path.isdir(image_dir) and not os.listdir(image_dir):
        os.rmdir(image_dir)
    print("SE image removed from %s" % image_dir)


def main():
    parser = argparse.ArgumentParser(description="Stand-in SE image generator.")
    parser.add_argument("--imagetype", choices=["ova"], default="ova")
    parser.add_argument("--cleanup", action="store_true", help="remove the image built")
    args = parser.parse_args()
    image_dir = os.environ.get("SE_IMAGE_DIR") or DEFAULT_DIR
    try:
        if args.cleanup:
            cleanup(image_dir)
        else:
            build(image_dir)
    except OSError as e:
        print("generate_se_image: %s" % e, file=sys.stderr)
        return 1
    return 0


if __name__ == "__main__":
    sys.exit(main())
